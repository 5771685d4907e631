package net.pelvavo.framemetrics

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.FrameMetrics
import android.view.Window

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Captures frame timing via Android's per-frame
 * {@link Window#addOnFrameMetricsAvailableListener}. Each entry carries the
 * frame's intended vsync, its TOTAL_DURATION and its deadline; frames that
 * are slow or miss their deadline also keep the per-phase breakdown so the
 * worst ones can be attributed to a stage of the render pipeline.
 *
 * Design: the listener fires on the {@link HandlerThread}'s looper, not the
 * UI thread. Each {@link #drain()} returns the timestamped frames buffered
 * since the previous drain.
 *
 * Overflow: the buffer holds at most CAP frames; when it is full the oldest
 * entries are discarded and counted in {@code overflowed}, which the next
 * drain returns and resets. Frames the platform itself reports as dropped
 * are counted in {@code missedReports} the same way.
 */
class FrameMetricsModule : Module() {
    /**
     * One captured frame: the vsync's intended timestamp plus:
     *   - [totalNanos]:           TOTAL_DURATION
     *   - [deadlineNanos]:        DEADLINE (0 before Android 12)
     */
    private data class Presented(
        val intendedVsyncNanos: Long,
        val totalNanos: Long,
        val deadlineNanos: Long,
    )

    /** A slow or deadline-missing frame with its per-phase durations. */
    private data class Slow(
        val intendedVsyncNanos: Long,
        val totalNanos: Long,
        val deadlineNanos: Long,
        val unknownNanos: Long,
        val inputNanos: Long,
        val animationNanos: Long,
        val layoutNanos: Long,
        val drawNanos: Long,
        val syncNanos: Long,
        val issueNanos: Long,
        val swapNanos: Long,
        val gpuNanos: Long,
    )
    private val waiting = ArrayDeque<Presented>()
    private var missedReports = 0
    private var overflowed = 0
    private val lock = Any()
    private val CAP = 120
    private val WORST = 8
    /**
     * 50 ms is three 16.7 ms frames at 60 Hz.
     */
    private val SLOW_NANOS = 50_000_000L
    private var thread: HandlerThread? = null
    private var listening: Window.OnFrameMetricsAvailableListener? = null
    private var attached: Window? = null

    private fun readRefreshHz(): Double {
        // Returns 0.0 when there is no activity or display. Callers see 0 as "unknown".
        val activity = appContext.currentActivity ?: return 0.0
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            (activity.display?.refreshRate ?: return 0.0).toDouble()
        } else {
            @Suppress("DEPRECATION")
            (activity.windowManager?.defaultDisplay?.refreshRate ?: return 0.0).toDouble()
        }
    }

    private var panelHz: Double = 0.0
    private var worstChanged = false
    private val worst = mutableListOf<Slow>()

    override fun definition() = ModuleDefinition {
        Name("FrameMetrics")

        Function("start") {
            val window = appContext.currentActivity?.window ?: return@Function false
            // The window check comes first, so with no current activity this returns false even if
            // already started.
            if (attached === window) return@Function true // already started on this window
            // A recreated activity has a new window: leave the old one before attaching to it.
            attached?.let { w -> listening?.let { w.removeOnFrameMetricsAvailableListener(it) } }
            thread?.quitSafely()

            // A dedicated looper keeps per-frame copying and sorting off the UI thread.
            val t = HandlerThread("dcp0-frame-metrics").apply { start() }
            val h = Handler(t.looper)
            val listener = Window.OnFrameMetricsAvailableListener { _, metrics, droppedCount ->
                val intended = metrics.getMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP)
                val total = metrics.getMetric(FrameMetrics.TOTAL_DURATION)
                // DEADLINE and GPU_DURATION exist from Android 12 (S). Before that, deadline is 0,
                // so deadlineMiss is always false and only SLOW_NANOS selects slow frames.
                val deadline = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    metrics.getMetric(FrameMetrics.DEADLINE)
                } else 0L
                val entry = Presented(intended, total, deadline)

                // A frame is kept with its breakdown if it exceeds the fixed
                // threshold or took at least as long as its deadline.
                val deadlineMiss = entry.deadlineNanos > 0L &&
                    entry.totalNanos >= entry.deadlineNanos

                val slow = if (entry.totalNanos >= SLOW_NANOS || deadlineMiss) {
                    Slow(
                        intendedVsyncNanos = entry.intendedVsyncNanos,
                        totalNanos = entry.totalNanos,
                        deadlineNanos = entry.deadlineNanos,
                        unknownNanos = metrics.getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION),
                        inputNanos = metrics.getMetric(FrameMetrics.INPUT_HANDLING_DURATION),
                        animationNanos = metrics.getMetric(FrameMetrics.ANIMATION_DURATION),
                        layoutNanos = metrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION),
                        drawNanos = metrics.getMetric(FrameMetrics.DRAW_DURATION),
                        syncNanos = metrics.getMetric(FrameMetrics.SYNC_DURATION),
                        issueNanos = metrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION),
                        swapNanos = metrics.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION),
                        gpuNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            metrics.getMetric(FrameMetrics.GPU_DURATION)
                        } else 0L,
                    )
                } else null

                // The listener runs on the metrics thread while drain and stop run on the module's
                // caller thread. This lock guards the buffer, both counters and the worst list.
                // worst.last() is only reached once the list holds WORST entries, so it never runs
                // on an empty list.
                synchronized(lock) {
                    missedReports += droppedCount
                    // Keep the WORST slowest frames, sorted by total
                    // duration, longest first.
                    if (slow != null && (worst.size < WORST || slow.totalNanos > worst.last().totalNanos)) {
                        worst.add(slow)
                        // The new frame was appended last, so a re-sort is needed. Equal totals
                        // keep their arrival order.
                        if (worst.size > 1) worst.sortByDescending { it.totalNanos }
                        // One frame was added, so at most one entry, the shortest, is dropped
                        // here.
                        while (worst.size > WORST) worst.removeAt(worst.size - 1)
                        worstChanged = true
                    }
                    waiting.addLast(entry)
                    // At 60 Hz, CAP of 120 covers about 2 seconds between drains; at 120 Hz, about
                    // 1 second.
                    while (waiting.size > CAP) {
                        waiting.removeFirst()
                        overflowed++
                    }
                }
            }

            window.addOnFrameMetricsAvailableListener(listener, h)
            // The refresh rate is read once per start and reported unchanged until stop resets it
            // to 0.
            panelHz = readRefreshHz()
            thread = t
            listening = listener
            attached = window
            true
        }

        Function("drain") {
            // Snapshot once per drain so every returned "ago" value shares
            // one reference point.
            val nowNanos = System.nanoTime()
            val frames: List<Presented>
            val report: Int
            val overflow: Int
            val sampledWorst: List<Slow>?
            synchronized(lock) {
                // Copying under the lock lets the buffer be cleared at once, and the millisecond
                // conversion runs outside the lock.
                frames = waiting.toList()
                waiting.clear()
                report = missedReports
                overflow = overflowed
                missedReports = 0
                overflowed = 0
                // The worst list is not cleared by drain. It accumulates until stop and is only
                // sent again when a new frame enters it.
                sampledWorst = if (worstChanged) worst.toList() else null
                worstChanged = false
            }
            val n = frames.size
            // This assumes the vsync timestamp uses the System.nanoTime clock. For example, now
            // 5_050_000_000 minus vsync 5_000_000_000 gives 50.0 ms ago.
            val agoMs = DoubleArray(n) { (nowNanos - frames[it].intendedVsyncNanos) / 1_000_000.0 }
            val totalMs = DoubleArray(n) { frames[it].totalNanos / 1_000_000.0 }
            val deadlineMs = DoubleArray(n) { frames[it].deadlineNanos / 1_000_000.0 }
            // sampledWorst is null when the worst set has not changed since
            // the last drain; an empty list is returned in that case.
            val worstList = sampledWorst?.map { s ->
                mapOf<String, Any>(
                    "ago"       to (nowNanos - s.intendedVsyncNanos) / 1_000_000.0,
                    "total"     to s.totalNanos    / 1_000_000.0,
                    "deadline"  to s.deadlineNanos / 1_000_000.0,
                    "unknown"   to s.unknownNanos   / 1_000_000.0,
                    "input"     to s.inputNanos     / 1_000_000.0,
                    "animation" to s.animationNanos / 1_000_000.0,
                    "layout"    to s.layoutNanos    / 1_000_000.0,
                    "draw"      to s.drawNanos      / 1_000_000.0,
                    "sync"      to s.syncNanos      / 1_000_000.0,
                    "issue"     to s.issueNanos     / 1_000_000.0,
                    "swap"      to s.swapNanos      / 1_000_000.0,
                    "gpu"       to s.gpuNanos       / 1_000_000.0,
                )
            } ?: emptyList()
            mapOf(
                "ago" to agoMs,
                "total" to totalMs,
                "deadline" to deadlineMs,
                "missedReports" to report,
                "overflowed" to overflow,
                "refreshHz" to panelHz,
                "worst" to worstList,
            )
        }

        Function("stop") {
            // The listener is removed before the thread quits. quitSafely lets callbacks already
            // queued finish.
            attached?.let { w -> listening?.let { w.removeOnFrameMetricsAvailableListener(it) } }
            thread?.quitSafely()
            thread = null
            listening = null
            attached = null
            panelHz = 0.0
            synchronized(lock) {
                waiting.clear()
                missedReports = 0
                overflowed = 0
                worst.clear()
                worstChanged = false
            }
        }
    }

}
