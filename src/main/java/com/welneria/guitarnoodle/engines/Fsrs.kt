package com.welneria.guitarnoodle.engines

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round

/**
 * FSRS spaced repetition.
 *
 * Formulas:
 *   - R(t,S)  = (1 + FACTOR * t/S) ^ DECAY                       (power-law forgetting curve)
 *   - FACTOR  = 19/81,  DECAY = -0.5                              (so R(S,S) = 0.90)
 *   - next interval   = (S / FACTOR) * (R^(1/DECAY) - 1)
 *   - stability on correct: S * (exp(w8)*(11-D)*S^-w9*(exp(w10*(1-R))-1) * HARD * EASY + 1)
 *   - stability on wrong  : min(w11 * D^-w12 * ((S+1)^w13 - 1) * exp(w14*(1-R)), S)
 *   - difficulty          : mean reversion toward the "Good" initial difficulty
 *
 * Card states: 0 new, 1 learning, 2 review, 3 relearning.
 */
object Fsrs {
    const val REQUEST_RETENTION = 0.9
    const val DECAY = -0.5
    /**
     * (1 + 19/81)^-0.5 = (100/81)^-0.5 = 0.9, so recall is exactly 90% after S days.
     */
    const val FACTOR = 19.0 / 81.0
    private const val MIN_MS = 60_000L
    private const val DAY_MS = 86_400_000L

    /** Review-rating constants. */
    const val AGAIN = 1
    const val HARD = 2
    const val GOOD = 3
    const val EASY = 4

    const val MAX_INTERVAL_DAYS = 365
    /**
     * Indices 0-3 are initial stability per rating, 4-5 initial difficulty, 6-7 difficulty update,
     * 8-10 success, 11-14 failure, 15 Hard penalty, 16 Easy bonus.
     */
    private val W = doubleArrayOf(
        0.4872, 1.4003, 3.7145, 13.8206, 5.1618, 1.2298, 0.8975, 0.0310,
        1.6474, 0.1367, 1.0461, 2.1072, 0.0793, 0.3246, 1.5870, 0.2272, 2.8755
    )

    /** Forgetting curve: probability of recall after [elapsedDays] at [stability]. */
    fun retrievability(elapsedDays: Double, stability: Double): Double {
        // Non-positive stability returns 0 instead of dividing by it. A negative elapsed time
        // counts as 0, giving R = 1.
        if (stability <= 0.0) return 0.0
        return (1.0 + FACTOR * max(elapsedDays, 0.0) / stability).pow(DECAY)
    }

    /** Days until retrievability decays to [retention], given [stability]. */
    fun nextIntervalDays(stability: Double, retention: Double = REQUEST_RETENTION): Int {
        // At retention 0.9 the bracket equals FACTOR, so the interval is S days. S = 10 gives 10;
        // S = 0.3 rounds to 0 and is raised to 1.
        val ivl = (stability / FACTOR) * (retention.pow(1.0 / DECAY) - 1.0)
        return round(ivl).toInt().coerceIn(1, MAX_INTERVAL_DAYS)
    }

    private fun clampD(d: Double) = min(max(d, 1.0), 10.0)
    /**
     * g must be 1..4. Again gives 0.4872 days, Easy 13.8206.
     */
    fun initStability(g: Int) = max(W[g - 1], 0.1)
    /**
     * Good gives 5.1618, Easy 3.932, Again 7.7214.
     */
    fun initDifficulty(g: Int) = clampD(W[4] - (g - 3) * W[5])

    fun nextDifficulty(d: Double, g: Int): Double {
        // Again adds 1.795, Good adds nothing, Easy subtracts 0.8975.
        val dPrime = d - W[6] * (g - 3)
        // mean-reversion toward difficulty of a "good" first grade
        return clampD(W[7] * initDifficulty(GOOD) + (1 - W[7]) * dPrime)
    }

    fun stabilityAfterSuccess(d: Double, s: Double, r: Double, g: Int): Double {
        val hardPenalty = if (g == HARD) W[15] else 1.0
        val easyBonus = if (g == EASY) W[16] else 1.0
        // When r is 1 the exp term is 0, so stability is unchanged. The gain grows as recall fades
        // and shrinks as d rises.
        return s * (1 + exp(W[8]) * (11 - d) * s.pow(-W[9]) *
            (exp(W[10] * (1 - r)) - 1) * hardPenalty * easyBonus)
    }

    fun stabilityAfterFailure(d: Double, s: Double, r: Double): Double {
        val sNew = W[11] * d.pow(-W[12]) * ((s + 1).pow(W[13]) - 1) * exp(W[14] * (1 - r))
        return min(sNew, s) // never grow past pre-failure stability
    }

    /**
     * Apply one review. [rating] is 1..4. Lapsed cards relearn in minutes; the
     * next interval is recomputed when the card graduates back to review.
     */
    fun review(card: CardState, rating: Int, nowMs: Long): CardState {
        require(rating in 1..4) { "rating must be 1..4" }
        val reps = card.reps + 1

        // With these weights Good starts at 3.7145 and goes straight to review in 4 days.
        if (card.state == 0) {
            val s = initStability(rating)
            val d = initDifficulty(rating)
            return when (rating) {
                AGAIN -> CardState(s, d, 1, reps, card.lapses, nowMs + MIN_MS, nowMs)
                HARD -> CardState(s, d, 1, reps, card.lapses, nowMs + 5 * MIN_MS, nowMs)
                GOOD -> if (s < 1.0) CardState(s, d, 1, reps, card.lapses, nowMs + 10 * MIN_MS, nowMs)
                        else CardState(s, d, 2, reps, card.lapses, nowMs + nextIntervalDays(s) * DAY_MS, nowMs)
                else /* EASY */ -> CardState(s, d, 2, reps, card.lapses, nowMs + nextIntervalDays(s) * DAY_MS, nowMs)
            }
        }

        val last = card.lastReviewMs
        // Without a last review, elapsed is 0 and r is 1.
        val elapsedDays = if (last != null) (nowMs - last).toDouble() / DAY_MS else 0.0
        val r = retrievability(elapsedDays, card.stability)
        val newD = nextDifficulty(card.difficulty, rating)

        // Any state other than 0, 1 or 3 is treated as review below. Lapses are not counted here.
        val inRelearn = card.state == 1 || card.state == 3
        if (inRelearn) {
            // Short-term steps: minutes, not days.
            return when (rating) {
                AGAIN -> CardState(card.stability, newD, card.state, reps, card.lapses, nowMs + MIN_MS, nowMs)
                HARD -> CardState(card.stability, newD, card.state, reps, card.lapses, nowMs + 5 * MIN_MS, nowMs)
                else -> {
                    // Good multiplies stability by about 1.22 and Easy by about 1.82, never below
                    // the initial stability for that rating.
                    val s = max(card.stability * exp(0.4 * (rating - 3 + 0.5)), initStability(rating))
                    CardState(s, newD, 2, reps, card.lapses, nowMs + nextIntervalDays(s) * DAY_MS, nowMs)
                }
            }
        }

        return if (rating == AGAIN) {
            // Stability uses the difficulty from before this review. The card moves to state 3 and
            // returns in 10 minutes.
            val s = stabilityAfterFailure(card.difficulty, card.stability, r)
            CardState(s, newD, 3, reps, card.lapses + 1, nowMs + 10 * MIN_MS, nowMs)
        } else {
            val s = stabilityAfterSuccess(card.difficulty, card.stability, r, rating)
            CardState(s, newD, 2, reps, card.lapses, nowMs + nextIntervalDays(s) * DAY_MS, nowMs)
        }
    }

    /**
     * Map a measured attempt to an FSRS rating: wrong note = AGAIN;
     * otherwise grade by accuracy + speed.
     */
    fun autoRating(correct: Boolean, score: Double?, responseMs: Long, expectedLen: Int = 10): Int =
        when {
            !correct -> AGAIN
            // A null score skips the accuracy check.
            score != null && score < 0.999 -> HARD
            // With expectedLen 10 the base is 5500 ms: Easy up to 2750 ms, Good up to 8250 ms.
            responseMs <= (4_000 + expectedLen * 150) * 0.5 -> EASY
            responseMs <= (4_000 + expectedLen * 150) * 1.5 -> GOOD
            else -> HARD
        }

    /** The model weights. */
    val w: DoubleArray get() = W
}
