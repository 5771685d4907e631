// The start: Expo's runtime can't run here, so this does the host's part under Robolectric. It
// builds an activity, hands each module an app context over the application and that activity,
// calls every function by name as JavaScript would, and prints each result.
// Run with: mvn -B -q test -Dtest=Example
package example

import android.app.Activity
import android.content.Context
import android.os.Looper
import app.cookies.CookieHeaders
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import http.Cookie
import net.pelvavo.agesignals.AgeSignalsModule
import net.pelvavo.apphealth.AppHealthModule
import net.pelvavo.framemetrics.FrameMetricsModule
import net.pelvavo.passkeys.PasskeysModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val activity = activity()
        val health = load(AppHealthModule(), activity)
        for (name in listOf("start", "drainHangs", "takeLastCrash", "takeExits", "thermal", "memory", "stop")) {
            say("${health.name}.$name", health.call(name))
        }
        val frames = load(FrameMetricsModule(), activity)
        for (name in listOf("start", "drain", "stop")) say("${frames.name}.$name", frames.call(name))
        val passkeys = load(PasskeysModule(), activity)
        say("Passkeys.available", passkeys.call("available"))
        val create = """{"challenge":"Y2hhbGxlbmdl","rp":{"id":"example.com","name":"Example"},
            |"user":{"id":"dXNlcg","name":"person","displayName":"Person"},
            |"pubKeyCredParams":[{"type":"public-key","alg":-7}]}""".trimMargin()
        say("Passkeys.create", await(passkeys, "create", create))
        say("Passkeys.signIn", await(passkeys, "signIn", """{"challenge":"c2lnbi1pbg","rpId":"example.com"}""", null, null))
        say("AgeSignals.ask", await(load(AgeSignalsModule(), activity), "ask"))
        say("CookieHeaders.toHeader", CookieHeaders.toHeader(Cookie("session", "abc123"), true))
    }

    /** Prints a result as JavaScript would see it: arrays as lists, no value as null. */
    private fun say(what: String, value: Any?) {
        fun js(value: Any?): Any? = when (value) {
            is DoubleArray -> value.toList()
            is Map<*, *> -> value.mapValues { js(it.value) }
            Unit -> null
            else -> value
        }
        println("$what: ${js(value)}")
    }

    companion object {
        /** The current activity, on a device without a system credential service. */
        fun activity(): Activity {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            return Robolectric.buildActivity(Activity::class.java).setup().get()
        }

        /** Hands the module its app context and reads its definition, as Expo does. */
        fun load(module: Module, activity: Activity?): ModuleDefinition {
            module.appContext = AppContext(RuntimeEnvironment.getApplication(), activity)
            return module.definition()
        }

        /** Calls an async function and runs the app's event loop until its promise resolves. */
        fun await(definition: ModuleDefinition, name: String, vararg args: Any?): Any? {
            val answers = ArrayList<Any?>()
            definition.call(name, args.toList()) { answers.add(it) }
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (answers.isNotEmpty()) return answers.single()
                Thread.sleep(10)
            }
            throw AssertionError("$name did not answer")
        }
    }
}
