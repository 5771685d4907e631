/*
 * Defines an Expo module named AgeSignals whose async ask call requests Play age-signal access for
 * the current activity and, once the user has shared, reads the age range from the same client.
 * The result is a map in which shared tells the caller whether the ageLower and ageUpper keys or a
 * why reason are present.
 */
package net.pelvavo.agesignals

import com.google.android.play.agesignals.AgeSignalsAccessRequest
import com.google.android.play.agesignals.AgeSignalsAccessResult
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.model.AgeSignalsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AgeSignalsModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("AgeSignals")

        AsyncFunction("ask") { promise: Promise ->
            val ctx = appContext.reactContext
            val activity = appContext.currentActivity
            // Both values are required, because the application context builds the client and the
            // activity goes into the access request; without either, the call ends early with a
            // reason.
            if (ctx == null || activity == null) {
                promise.resolve(mapOf("shared" to false, "why" to "no activity"))
                return@AsyncFunction
            }
            // Every path resolves and none rejects, so the JS side reads "shared" and "why"
            // instead of catching. This catch covers synchronous throws from create, build or
            // requestAgeSignalsAccess.
            try {
                val client = AgeSignalsManagerFactory.create(ctx.applicationContext)
                val request = AgeSignalsAccessRequest.builder().setActivity(activity).build()
                client.requestAgeSignalsAccess(request)
                    .addOnSuccessListener { info: AgeSignalsAccessResult ->
                        // Only SHARED allows the age range to be read
                        if (info.ageSignalsStatus() == AgeSignalsStatus.SHARED) {
                            // The range check runs only after access has succeeded, and any
                            // failure message falls back to a fixed reason when null.
                            client.checkAgeSignals(AgeSignalsRequest.builder().build())
                                .addOnSuccessListener { r -> promise.resolve(mapOf("shared" to true, "ageLower" to r.ageLower(), "ageUpper" to r.ageUpper())) }
                                .addOnFailureListener { e -> promise.resolve(mapOf("shared" to false, "why" to (e.message ?: "check failed"))) }
                        } else {
                            promise.resolve(mapOf("shared" to false, "why" to "not shared"))
                        }
                    }
                    .addOnFailureListener { e -> promise.resolve(mapOf("shared" to false, "why" to (e.message ?: "access failed"))) }
            } catch (t: Throwable) {
                // Catching Throwable means errors as well as exceptions end as an unshared result.
                promise.resolve(mapOf("shared" to false, "why" to (t.message ?: "unavailable")))
            }
        }
    }
}
