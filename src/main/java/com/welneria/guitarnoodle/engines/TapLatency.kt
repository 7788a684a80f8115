/*
 * Estimates latency from taps against clicks: each tap pairs with its nearest click, and the
 * median signed offset becomes the estimate. A result is rejected when fewer than MIN_TAPS taps
 * match or the spread exceeds the limit.
 */
package com.welneria.guitarnoodle.engines

import kotlin.math.abs

/** Pure estimator for latency calibration from taps against clicks. */
object TapLatency {
    const val MIN_TAPS = 8
    private const val MATCH_MS = 350L
    private const val MAX_SPREAD_MS = 60

    sealed interface Result {
        data class Ok(val medianMs: Int, val spreadMs: Int, val used: Int) : Result
        data class TooFew(val used: Int) : Result
        data class TooUneven(val spreadMs: Int) : Result
    }

    /** Nearest click → signed (tap − click) offset; spread/count gate the result. */
    fun estimate(clicksMs: List<Long>, tapsMs: List<Long>): Result {
        if (clicksMs.isEmpty()) return Result.TooFew(0)
        // Taps more than 350 ms from every click are dropped, and several taps may pair with one
        // click.
        val offsets = tapsMs.mapNotNull { tap ->
            val c = clicksMs.minByOrNull { abs(it - tap) }!!
            (tap - c).takeIf { abs(it) <= MATCH_MS }?.toInt()
        }
        if (offsets.size < MIN_TAPS) return Result.TooFew(offsets.size)
        val sorted = offsets.sorted()
        val med = if (sorted.size % 2 == 1) sorted[sorted.size / 2] else
            (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2
        // Spread is the upper-middle sorted deviation from the median, so deviations 0, 5, 10 and
        // 40 give index 2, which is 10.
        val spread = offsets.map { abs(it - med) }.sorted()[offsets.size / 2]
        if (spread > MAX_SPREAD_MS) return Result.TooUneven(spread)
        return Result.Ok(med, spread, offsets.size)
    }

    /** Latency = median offset, clamped to 0..300 ms. */
    fun toLatencyMs(r: Result.Ok): Float = r.medianMs.coerceIn(0, 300).toFloat()
}
