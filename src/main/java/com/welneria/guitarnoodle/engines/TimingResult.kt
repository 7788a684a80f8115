package com.welneria.guitarnoodle.engines

import kotlin.math.roundToInt

/**
 * One pocket-grading pass: each expected beat matched to at most one onset.
 * errorsMs[i] = onset time minus expected time — positive = late (dragging),
 * negative = rushing.
 */
data class TimingResult(
    val total: Int,
    val hits: Int,
    val errorsMs: List<Int>,
    val extras: Int,            // onsets that matched no beat
) {
    /**
     * An empty pass scores 0.0 instead of dividing by zero.
     */
    val hitRate: Double get() = if (total == 0) 0.0 else hits.toDouble() / total
    /**
     * Absolute values keep early and late hits from cancelling. The signed mean below shows the
     * overall bias.
     */
    val meanAbsErrorMs: Int get() = if (errorsMs.isEmpty()) 0 else errorsMs.map { kotlin.math.abs(it) }.average().roundToInt()
    val meanErrorMs: Int get() = if (errorsMs.isEmpty()) 0 else errorsMs.average().roundToInt()

    /** The bar a student must clear to "lock into" a pocket: ≥85% hit inside the window,
     *  mean |error| ≤ 70 ms, and at most one extra onset. */
    val clean: Boolean
        get() = total > 0 && hitRate >= 0.85 && meanAbsErrorMs <= 70 && extras <= 1
}
