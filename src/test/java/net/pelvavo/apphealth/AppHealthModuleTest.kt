/*
 * Exercises AppHealthModule through the Example host with no activity: main-thread hangs, crashes
 * caught by the default uncaught-exception handler, exit reasons from ActivityManager, thermal
 * tiers and memory trims. Hangs come from block, which waits for the module's ticker to post to
 * the main looper, then moves Robolectric's clock before that post runs. Each test ends with stop
 * and puts back the handler saved at construction, since start replaces the process-wide default
 * handler.
 */
package net.pelvavo.apphealth

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.os.Looper
import android.os.PowerManager
import example.Example
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppHealthModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val health = Example.load(AppHealthModule(), null)
    private val main = shadowOf(Looper.getMainLooper())
    private val handler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun stop() {
        health.call("stop")
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    /** Waits for the ticker's ask to reach the main thread, then holds the main thread for ms. */
    private fun block(ms: Long) {
        // Polls up to 400 times, 5 ms apart in real time; once the main looper has pending work,
        // the clock jumps by ms and the looper runs it, so the module sees ms of blocking.
        repeat(400) { i ->
            if (!main.isIdle) return run { ShadowSystemClock.advanceBy(Duration.ofMillis(ms)); main.idle() }
            // Lets the ticker's next tick come due.
            if (i % 20 == 19) ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            Thread.sleep(5)
        }
        fail("the ticker stopped asking")
    }

    @Suppress("UNCHECKED_CAST")
    private fun hangs() = health.call("drainHangs") as List<Map<String, Any>>

    /**
     * Calls whatever default handler is installed, as the runtime would for an uncaught exception,
     * without ending the test thread.
     */
    private fun crash(message: String) =
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException(message))

    @Test
    fun hangsOfThreeSecondsOrMoreAreDrainedOnce() {
        assertEquals(true, health.call("start"))
        block(4000)
        // A 4000 ms block gives one hang of 4000 ms, and a second drain finds nothing.
        assertEquals(listOf(4000), hangs().map { it["blockedMs"] })
        assertEquals(emptyList<Any>(), hangs())
        // 2999 ms is just under three seconds, so no hang is recorded.
        block(2999)
        assertEquals(emptyList<Any>(), hangs())

        val installed = Thread.getDefaultUncaughtExceptionHandler()
        // A second start leaves the handler it installed the first time as it is.
        assertEquals(true, health.call("start"))
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun onlyTheNewestTenHangsAreKept() {
        health.call("start")
        // Eleven hangs of 3000 to 23000 ms; dropping the oldest leaves ten whose smallest is 5000.
        for (i in 0..10) block(3000L + 2000 * i)
        val kept = hangs().map { it["blockedMs"] as Int }
        assertEquals(10, kept.size)
        assertTrue(kept.min() >= 5000)
    }

    @Test
    fun crashIsStoredHandedOnAndTakenOnce() {
        val seen = ArrayList<String?>()
        // Set before start, so this is the handler the module passes the crash on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen.add(e.message) }
        health.call("start")
        crash("boom")
        assertEquals(listOf("boom"), seen)

        val taken = health.call("takeLastCrash") as Map<*, *>
        assertEquals("IllegalStateException", taken["name"])
        assertEquals("boom", taken["message"])
        assertTrue((taken["stack"] as String).contains("IllegalStateException: boom"))
        assertTrue(taken["at"] as Long > 0)
        assertNull(health.call("takeLastCrash"))
    }

    @Test
    fun troublingExitsAreReportedOnce() {
        val manager = shadowOf(app.getSystemService(ActivityManager::class.java))
        fun exit(reason: Int, at: Long) = manager.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(at)
                .setDescription("exit $at").setStatus(6).setImportance(100).build()
        )
        exit(ApplicationExitInfo.REASON_ANR, 1000)
        // Only the ANR comes back; the user-requested exit is left out, and each entry maps
        // reason, description, status, importance and timestamp.
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, 2000)
        assertEquals(
            listOf(mapOf("reason" to "anr", "said" to "exit 1000", "status" to 6, "importance" to 100, "at" to 1000L)),
            health.call("takeExits")
        )

        // Taking a crash leaves the watermark where it was.
        health.call("start")
        crash("taken")
        health.call("takeLastCrash")
        // Only the newer native crash is listed; the ANR at 1000 was already taken and is not
        // repeated.
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 3000)
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf("native"), (health.call("takeExits") as List<Map<String, Any>>).map { it["reason"] })
    }

    @Test
    fun thermalStatusFoldsIntoTiers() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Seven platform statuses fold into four tiers: light and moderate give fair, critical and
        // above give critical.
        mapOf(
            PowerManager.THERMAL_STATUS_NONE to "nominal",
            PowerManager.THERMAL_STATUS_LIGHT to "fair",
            PowerManager.THERMAL_STATUS_MODERATE to "fair",
            PowerManager.THERMAL_STATUS_SEVERE to "serious",
            PowerManager.THERMAL_STATUS_CRITICAL to "critical",
            PowerManager.THERMAL_STATUS_EMERGENCY to "critical",
            PowerManager.THERMAL_STATUS_SHUTDOWN to "critical",
        ).forEach { (status, tier) ->
            power.setCurrentThermalStatus(status)
            assertEquals(tier, health.call("thermal"))
        }
    }

    @Test
    fun memoryReportsARecentTrim() {
        assertEquals("none", health.call("memory"))
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertEquals("critical", health.call("memory"))
        // A milder trim after a critical one lowers the answer, so the latest trim counts, not the
        // worst.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals("moderate", health.call("memory"))
        // Thirty seconds on, the trim is no longer recent and the answer goes back to none.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        assertEquals("none", health.call("memory"))
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertEquals("none", health.call("memory"))
    }

    @Test
    fun stopEndsTheTickerRestoresTheHandlerAndDropsHangs() {
        val previous = Thread.UncaughtExceptionHandler { _, _ -> }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        health.call("start")
        block(3000)
        // Stop undoes start: the handler that was in place before start comes back and undrained
        // hangs are gone.
        health.call("stop")
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        assertEquals(emptyList<Any>(), hangs())
        // Five seconds past any tick plus a real pause, and the main looper is still idle, so the
        // ticker no longer posts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        Thread.sleep(100)
        assertTrue(main.isIdle)
    }
}
