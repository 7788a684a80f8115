package com.welneria.guitarnoodle.audio

import kotlin.math.log2
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Matches a chroma vector against unit-length chord templates by dot product, with harmonic-series
 * (overtone) expansion so each chord tone also contributes to the pitch classes of its overtones.
 */
object ChordMatcher {
    
    /**
     * A target is only accepted if its score is within this of the best chord score on the same
     * chroma. The acceptance rule is target >= [MIN_TARGET_SCORE] && target >= best - [TARGET_TOLERANCE].
     */
    const val TARGET_TOLERANCE = 0.05

    /** Floor under a target's own score, independent of how `best` scored on the same frame. */
    const val MIN_TARGET_SCORE = 0.8

    /**
     * Returns the best-scoring of [targets] if it scores at least [MIN_TARGET_SCORE] and within
     * [TARGET_TOLERANCE] of the best-matching chord overall; otherwise null.
     */
    fun matchTarget(chroma: DoubleArray, targets: List<ChordId>): ChordId? {
        // Best is taken over DEFAULT_QUALITIES only, and silent chroma returns null even when
        // targets are given.
        val best = best(chroma) ?: return null
        // An empty targets list returns null.
        val target = targets.maxByOrNull { score(chroma, it) } ?: return null
        val targetScore = score(chroma, target)
        return target.takeIf {
            // For example, with best 0.90, a target scoring 0.86 is accepted and one scoring 0.84
            // is rejected.
            targetScore >= MIN_TARGET_SCORE &&
                targetScore >= best.score - TARGET_TOLERANCE
        }
    }

    /**
     * Semitone offsets of the fundamental and its first five overtones (n=1..6 at
     * +12*log2(n) semitones, rounded to the nearest semitone).
     */
    private val HARMONIC_SHIFT = (1..6).map { (12 * log2(it.toDouble())).roundToInt() }

    /** Weight per harmonic in [HARMONIC_SHIFT], starting with the fundamental itself. */
    private val HARMONIC_WEIGHT = doubleArrayOf(1.0, 0.65, 0.5, 0.35, 0.25, 0.2)

    /** Qualities matched by default. */
    val DEFAULT_QUALITIES: Set<ChordQuality> = setOf(ChordQuality.MAJOR, ChordQuality.MINOR, ChordQuality.DOM7)

    /** Precomputed unit templates for every (root, quality), reused across calls. */
    private val templates: Map<ChordId, DoubleArray> = buildMap {
        for (quality in ChordQuality.entries) {
            for (root in 0 until 12) {
                val v = DoubleArray(12)
                quality.intervals.forEachIndexed { idx, iv ->
                    val base = (iv + root) % 12
                    // Weight the chord's root above its other tones.
                    val w = if (idx == 0) 1.25 else 1.0
                    for (n in HARMONIC_SHIFT.indices) {
                        // Shifts 0, 12, 19, 24, 28, 31 fold to pitch-class offsets 0, 0, 7, 0, 4,
                        // 7. Each tone therefore also feeds its fifth and major third.
                        v[(base + HARMONIC_SHIFT[n]) % 12] += w * HARMONIC_WEIGHT[n]
                    }
                }
                // Every quality has intervals and all weights are positive, so norm is never zero.
                var n2 = 0.0; for (x in v) n2 += x * x
                val norm = sqrt(n2)
                for (i in 0 until 12) v[i] /= norm   // unit length -> cosine == dot product
                put(ChordId(root, quality), v)
            }
        }
    }

    /** Dot product of a chroma vector with one chord's unit template. */
    fun score(chroma: DoubleArray, chord: ChordId): Double {
        // Throws for a root outside 0..11. chroma needs at least 12 entries.
        val t = templates.getValue(chord)
        var s = 0.0
        for (i in 0 until 12) s += chroma[i] * t[i]
        return s
    }

    /** Best chord for a chroma frame, or null if the frame is silent/unscored. */
    fun best(chroma: DoubleArray, qualities: Set<ChordQuality> = DEFAULT_QUALITIES): ChordMatch? {
        // Returns null for all-zero chroma, since every template would score 0.
        if (chroma.none { it != 0.0 }) return null
        // Starting at -1.0 lets any nonnegative score win. An empty qualities set leaves best
        // null, which returns null.
        var best: ChordId? = null; var bestScore = -1.0
        var second: ChordId? = null; var secondScore = -1.0
        for ((chord, _) in templates) {
            if (chord.quality !in qualities) continue
            val s = score(chroma, chord)
            // The comparison is strict, so a tie keeps the earlier entry in insertion order:
            // quality first, then root.
            if (s > bestScore) {
                second = best; secondScore = bestScore
                best = chord; bestScore = s
            } else if (s > secondScore) {
                second = chord; secondScore = s
            }
        }
        return best?.let { ChordMatch(it, bestScore, second, secondScore) }
    }
}
