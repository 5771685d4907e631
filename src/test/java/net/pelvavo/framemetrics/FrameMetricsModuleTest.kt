/*
 * Feeds synthetic frame reports through Robolectric's window shadow to FrameMetricsModule and
 * checks what drain returns. Each frame's total is its layout time plus its draw time, so a 9 ms
 * draw gives 10 ms. drain returns the frames since the last drain as arrays, with counts and a
 * short list of the slowest, then starts over; stop detaches and clears it all.
 */
package net.pelvavo.framemetrics

import android.view.FrameMetrics
import example.Example
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.FrameMetricsBuilder
import org.robolectric.shadows.ShadowWindow

@RunWith(RobolectricTestRunner::class)
class FrameMetricsModuleTest {
    private val activity = Example.activity()
    private val frames = Example.load(FrameMetricsModule(), activity)
    private val window = Shadow.extract<ShadowWindow>(activity.window)

    @After
    fun stop() {
        frames.call("stop")
    }

    /** A frame that began 100 ms ago, drawn in drawNanos, with the platform's dropped count. */
    private fun frame(drawNanos: Long, deadlineMs: Long = 16, dropped: Int = 0) = window.reportOnFrameMetricsAvailable(
        FrameMetricsBuilder()
            .setMetric(FrameMetrics.INTENDED_VSYNC_TIMESTAMP, System.nanoTime() - 100_000_000)
            .setMetric(FrameMetrics.LAYOUT_MEASURE_DURATION, 1_000_000)
            .setMetric(FrameMetrics.DRAW_DURATION, drawNanos)
            .setMetric(FrameMetrics.DEADLINE, deadlineMs * 1_000_000)
            .build(),
        dropped
    )

    @Suppress("UNCHECKED_CAST")
    private fun drain() = frames.call("drain") as Map<String, Any>

    @Suppress("UNCHECKED_CAST")
    private fun worst(drained: Map<String, Any>) = (drained["worst"] as List<Map<String, Double>>).map { it["total"] }

    @Test
    fun startNeedsAnActivity() {
        // Start needs an activity's window; with none it answers false, and a repeated start still
        // answers true.
        assertEquals(false, Example.load(FrameMetricsModule(), null).call("start"))
        assertEquals(true, frames.call("start"))
        assertEquals(true, frames.call("start"))
    }

    @Test
    fun drainGivesTheFramesCountsAndWorstSinceTheLast() {
        frames.call("start")
        frame(9_000_000, dropped = 2)
        frame(19_000_000, deadlineMs = 16, dropped = 1)
        frame(59_000_000, deadlineMs = 100)
        val drained = drain()
        assertArrayEquals(doubleArrayOf(10.0, 20.0, 60.0), drained["total"] as DoubleArray, 0.0)
        assertArrayEquals(doubleArrayOf(16.0, 16.0, 100.0), drained["deadline"] as DoubleArray, 0.0)
        assertEquals(100.0, (drained["ago"] as DoubleArray)[0], 50.0)
        // missedReports adds up the dropped counts passed with each frame: 2 + 1 = 3.
        assertEquals(3, drained["missedReports"])
        assertEquals(60.0, drained["refreshHz"])
        // worst lists slow frames largest first; the 10 ms frame is not among them, while the 60
        // ms one is, though it met its 100 ms deadline.
        assertEquals(listOf(60.0, 20.0), worst(drained))
        @Suppress("UNCHECKED_CAST")
        assertEquals(59.0, (drained["worst"] as List<Map<String, Double>>)[0]["draw"])

        frame(5_000_000)
        val next = drain()
        // Only frames after the last drain come back, counts restart at zero, and a 6 ms frame
        // does not make worst.
        assertArrayEquals(doubleArrayOf(6.0), next["total"] as DoubleArray, 0.0)
        assertEquals(0, next["missedReports"])
        assertEquals(emptyList<Double>(), worst(next))
    }

    @Test
    fun bufferAndWorstListAreBounded() {
        frames.call("start")
        // Totals run from 2 to 126 ms, since each i ms draw gets the 1 ms layout added.
        for (i in 1..125) frame(i * 1_000_000L, deadlineMs = 1000)
        val drained = drain()
        // The buffer keeps the newest 120 frames; the five oldest are dropped, so the first left
        // is i = 6, total 7.
        assertEquals(120, (drained["total"] as DoubleArray).size)
        assertEquals(7.0, (drained["total"] as DoubleArray)[0], 0.0)
        assertEquals(5, drained["overflowed"])
        // worst is capped at eight entries, the largest totals.
        assertEquals((126 downTo 119).map { it.toDouble() }, worst(drained))
        assertEquals(0, drain()["overflowed"])
    }

    @Test
    fun stopDetachesAndResets() {
        frames.call("start")
        frame(59_000_000)
        frames.call("stop")
        frame(69_000_000)
        val drained = drain()
        // A frame reported after stop is not recorded, and refreshHz falls back to 0.
        assertEquals(0, (drained["total"] as DoubleArray).size)
        assertEquals(emptyList<Double>(), worst(drained))
        assertEquals(0.0, drained["refreshHz"])

        assertEquals(true, frames.call("start"))
        frame(49_000_000)
        val again = drain()
        assertEquals(listOf(50.0), (again["total"] as DoubleArray).toList())
        assertEquals(listOf(50.0), worst(again))
    }
}
