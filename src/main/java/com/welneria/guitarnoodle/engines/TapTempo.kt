package com.welneria.guitarnoodle.engines

import kotlin.collections.ArrayDeque
import kotlin.math.roundToInt

/**
 * Averages taps into BPM. A long gap (> [resetAfterMs]) starts a new tap series.
 * Pure time-in → BPM-out.
 */
class TapTempo(
    private val maxTaps: Int = 5,
    private val resetAfterMs: Long = 2000,
    private val minBpm: Int = 30,
    private val maxBpm: Int = 250,
) {
    private val taps = ArrayDeque<Long>()

    fun tap(nowMs: Long): Int? {
        // A gap longer than resetAfterMs starts a new series.
        if (taps.isNotEmpty() && nowMs - taps.last() > resetAfterMs) taps.clear()
        taps.addLast(nowMs)
        while (taps.size > maxTaps) taps.removeFirst()
        if (taps.size < 2) return null                  // need at least 2 taps → 1 interval
        // Span divided by interval count is the mean interval, e.g. taps at 0, 500, 1000 give 500
        // ms, which is 120 BPM.
        val spanMs = taps.last() - taps.first()      // total ms across all taps
        val avgMs = spanMs.toDouble() / (taps.size - 1)
        // Repeated timestamps give a zero span.
        if (avgMs <= 0) return null
        return (60_000.0 / avgMs).roundToInt().coerceIn(minBpm, maxBpm)
    }

    fun reset() = taps.clear()
}
