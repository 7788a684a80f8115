package com.welneria.guitarnoodle.engines

import kotlin.math.roundToInt

/**
 * Pure onset-vs-beat scorer.
 *
 * latencyMs: subtract measured output latency from onsets so hitting "on the
 * audible beat" grades as on time.
 */
object TimingGrader {
    fun grade(
        expectedMs: List<Long>,
        onsetsMs: List<Long>,
        latencyMs: Double,
        windowMs: Long,
    ): TimingResult {
        // Latency is rounded to whole ms before it shifts every onset.
        val lat = latencyMs.roundToInt()
        val adjusted = onsetsMs.map { it - lat }
        val used = BooleanArray(adjusted.size)
        val errors = mutableListOf<Int>()
        // Beats are matched greedily in list order. Each onset is used at most once, and a tie
        // keeps the earlier onset.
        expectedMs.forEach { exp ->
            var best = -1
            var bestDev = Long.MAX_VALUE
            adjusted.forEachIndexed { i, t ->
                if (!used[i]) {
                    val dev = kotlin.math.abs(t - exp)
                    if (dev <= windowMs && dev < bestDev) { best = i; bestDev = dev }
                }
            }
            if (best >= 0) { used[best] = true; errors += (adjusted[best] - exp).toInt() }
        }
        // Onsets left unmatched are reported as extras.
        return TimingResult(expectedMs.size, errors.size, errors, used.count { !it })
    }

    /** A 16th-note window at the given tempo, with sane floor/ceiling. */
    fun windowFor(bpm: Double): Long =
        (60_000.0 / bpm / 4).roundToInt().toLong().coerceIn(60, 140)
}
