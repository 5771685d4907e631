package net.pelvavo.apphealth

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.PrintWriter
import java.io.StringWriter

/**
 * App health signals JS can't see, as one small native module: main-thread
 * hangs, the last uncaught JVM crash, the exit reasons the OS recorded,
 * device thermal status and recent memory trim pressure.
 */
class AppHealthModule : Module() {

    private val KEPT = 10

    // The hang watcher's state: a ticker thread that pings the main thread,
    // and the crash handler that was installed before ours.
    private var thread: HandlerThread? = null
    private var before: Thread.UncaughtExceptionHandler? = null
    @Volatile private var watching = false

    private val lock = Any()
    private val hangs = ArrayDeque<Map<String, Any>>()

    private var trimmed = 0
    private var trimmedAt = 0L
    private var callbacks: ComponentCallbacks2? = null

    private fun store(context: Context) =
        context.getSharedPreferences("dcp0.apphealth", Context.MODE_PRIVATE)

    override fun definition() = ModuleDefinition {
        Name("AppHealth")

        Function("start") {
            // A second start installs nothing. Installing again would capture this module's own
            // handler as the previous one, so each crash would be recorded twice.
            if (watching) return@Function true

            val context = appContext.reactContext ?: return@Function false
            val main = Handler(Looper.getMainLooper())
            val worker = HandlerThread("dcp0-app-health").also { it.start() }
            val ticker = Handler(worker.looper)

            // Every EVERY_MS the ticker asks the main thread to run a task and
            // measures how long the answer took; an answer that took
            // TOO_LONG_MS or more is recorded as a hang. A new ask goes out
            // only once the previous one has been answered.
            val EVERY_MS = 1000L
            val TOO_LONG_MS = 3000L
            // Only one ask is ever outstanding, so a single 9-second block yields one record of
            // about 9000 ms rather than one record per tick.
            var answered = true

            // Set before the first tick is posted, so that tick finds it true and keeps ticking.
            watching = true
            ticker.post(object : Runnable {
                override fun run() {
                    if (!watching) return
                    if (answered) {
                        answered = false

                        val asked = SystemClock.uptimeMillis()

                        main.post {
                            answered = true
                            // Uptime stops during deep sleep, so a sleeping device is not counted
                            // as a hang. The figure includes time the task waited in the main
                            // queue behind other work.
                            val blocked = SystemClock.uptimeMillis() - asked
                            if (blocked < TOO_LONG_MS) return@post

                            synchronized(lock) {
                                hangs.addLast(mapOf("blockedMs" to blocked.toInt(), "at" to System.currentTimeMillis()))

                                // Only the newest KEPT hangs survive; the oldest are dropped
                                // first.
                                while (hangs.size > KEPT) hangs.removeFirst()
                            }
                        }
                    }

                    ticker.postDelayed(this, EVERY_MS)
                }
            })

            // An uncaught JVM exception: record it, then hand it on to the
            // previous handler.
            before = Thread.getDefaultUncaughtExceptionHandler()

            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                try {
                    val stack = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
                    // commit() writes synchronously. apply() returns before the write, and the
                    // process may be dead before it lands.
                    store(context).edit()
                        .putString("name", e.javaClass.simpleName)
                        .putString("message", e.message ?: "")
                        .putString("stack", stack.take(8000))
                        .putLong("at", System.currentTimeMillis())
                        .commit()
                } catch (_: Throwable) {
                    // Already going down; a recorder that threw here would
                    // bury the real death under its own.
                }
                // Passing the exception on keeps the previous handler's reporting and termination
                // behaviour after the record is made.
                before?.uncaughtException(thread, e)
            }

            thread = worker
            true
        }

        Function("drainHangs") {
            val out: List<Map<String, Any>>
            synchronized(lock) {
                out = hangs.toList()
                hangs.clear()
            }
            out
        }

        Function("takeLastCrash") {
            val context = appContext.reactContext ?: return@Function null
            val store = store(context)
            val at = store.getLong("at", 0)
            // A zero time means no crash is stored.
            if (at == 0L) return@Function null

            val out = mapOf(
                "name" to (store.getString("name", "Throwable") ?: "Throwable"),
                "message" to (store.getString("message", "") ?: ""),
                "stack" to (store.getString("stack", "") ?: ""),
                "at" to at
            )

            // Removing its time means each crash is returned once; the exits watermark stays.
            store.edit().remove("at").commit()
            out
        }

        // Process exits the OS recorded since the last call, reported only for
        // troubling reasons. Needs API 30; below that nothing is reported.
        val TROUBLING = setOf(
            ApplicationExitInfo.REASON_CRASH,
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR,
            ApplicationExitInfo.REASON_SIGNALED,
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
            ApplicationExitInfo.REASON_LOW_MEMORY
        )
        val WORD = mapOf(
            ApplicationExitInfo.REASON_CRASH to "jvm",
            ApplicationExitInfo.REASON_CRASH_NATIVE to "native",
            ApplicationExitInfo.REASON_ANR to "anr",
            ApplicationExitInfo.REASON_SIGNALED to "signal",
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE to "resources",
            ApplicationExitInfo.REASON_LOW_MEMORY to "memory"
        )

        val KEPT_EXITS = 16

        Function("takeExits") {
            val context = appContext.reactContext ?: return@Function emptyList<Map<String, Any>>()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@Function emptyList<Map<String, Any>>()
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return@Function emptyList<Map<String, Any>>()

            val store = store(context)
            // Only exits newer than the newest one already seen are reported.
            val seenTo = store.getLong("exitsTo", 0)
            var newest = seenTo

            val out = ArrayList<Map<String, Any>>()
            // At most KEPT_EXITS of the newest exits are read. If more than 16 exits happen
            // between calls, the older ones are never reported.
            for (exit in manager.getHistoricalProcessExitReasons(context.packageName, 0, KEPT_EXITS)) {
                // On the first call seenTo is 0, so every returned exit counts as new.
                if (exit.timestamp <= seenTo) continue
                // The watermark also advances past exits with untroubling reasons, so the next
                // call does not scan them again.
                if (exit.timestamp > newest) newest = exit.timestamp
                if (exit.reason !in TROUBLING) continue

                out.add(
                    mapOf(
                        "reason" to (WORD[exit.reason] ?: "other"),
                        "said" to (exit.description ?: "").take(400),
                        "status" to exit.status,
                        "importance" to exit.importance,
                        "at" to exit.timestamp
                    )
                )
            }
            // The write happens only when the watermark moved, so a call with nothing new does no
            // disk write.
            if (newest != seenTo) store.edit().putLong("exitsTo", newest).commit()
            out
        }

        // Device thermal status in four tiers; needs API 29.
        Function("thermal") {
            // currentThermalStatus exists only from API 29.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@Function "unknown"

            val power = appContext.reactContext
                ?.getSystemService(Context.POWER_SERVICE) as? PowerManager
                ?: return@Function "unknown"

            // The seven platform levels fold into four tiers; unrecognised values give "unknown".
            when (power.currentThermalStatus) {
                PowerManager.THERMAL_STATUS_NONE -> "nominal"
                PowerManager.THERMAL_STATUS_LIGHT,
                PowerManager.THERMAL_STATUS_MODERATE -> "fair"
                PowerManager.THERMAL_STATUS_SEVERE -> "serious"
                PowerManager.THERMAL_STATUS_CRITICAL,
                PowerManager.THERMAL_STATUS_EMERGENCY,
                PowerManager.THERMAL_STATUS_SHUTDOWN -> "critical"
                else -> "unknown"
            }
        }

        // Memory pressure from the latest trim callback. The listener is
        // registered on the first read, and a trim older than EASES_AFTER_MS
        // no longer counts.
        val EASES_AFTER_MS = 30_000L

        Function("memory") {
            val context = appContext.reactContext ?: return@Function "none"
            listen(context)

            val level: Int
            val at: Long
            synchronized(lock) {
                level = trimmed
                at = trimmedAt
            }
            // A zero time means no trim has arrived since the listener was registered.
            if (at == 0L) return@Function "none"
            // For example, a trim at uptime 10,000 read at 40,000 gives 30,000, which is not below
            // 30,000, so the result is "none".
            if (SystemClock.uptimeMillis() - at >= EASES_AFTER_MS) return@Function "none"

            // Trim levels other than these four report "none".
            when (level) {
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
                ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "critical"

                ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "moderate"

                else -> "none"
            }
        }

        // Stops the hang watcher, restores the previous crash handler and
        // drops any hangs not yet drained.
        Function("stop") {
            // With watching false, the ticker's next run returns without rescheduling itself.
            watching = false

            thread?.quitSafely()
            thread = null

            before?.let { Thread.setDefaultUncaughtExceptionHandler(it) }
            before = null

            synchronized(lock) { hangs.clear() }
        }
    }

    // Registers once for trim callbacks, keeping the latest level and when it came.
    private fun listen(context: Context) {
        // A non-null callbacks means the listener is already registered, so registration happens
        // only once.
        if (callbacks != null) return

        val listener = object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                synchronized(lock) { trimmed = level; trimmedAt = SystemClock.uptimeMillis() }
            }

            override fun onLowMemory() {
                // Low memory is treated as the most severe trim level.
                onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            }

            override fun onConfigurationChanged(config: Configuration) {}
        }

        // On the application context, so no activity's teardown unregisters it.
        context.applicationContext.registerComponentCallbacks(listener)
        callbacks = listener
    }
}
