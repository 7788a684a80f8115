package com.welneria.guitarnoodle.engines

import kotlin.math.pow

/**
 * Elo for adaptive difficulty. Correct answers raise a rating, mistakes lower it;
 * K=32 sets the step size.
 */
object Elo {
    const val START = 1000.0
    const val K = 32.0

    /**
     * Equal rating and difficulty give 0.5. A rating 400 above the difficulty gives about 0.91.
     */
    fun expected(rating: Double, difficulty: Double): Double =
        1.0 / (1 + 10.0.pow((difficulty - rating) / 400.0))

    /**
     * A correct answer at expected 0.5 adds 16.
     */
    fun update(rating: Double, difficulty: Double, correct: Boolean, k: Double = K): Double =
        rating + k * ((if (correct) 1.0 else 0.0) - expected(rating, difficulty))

    // Levels run 1-10, each 80 rating points above the last, starting at START.
    fun difficultyForLevel(level: Int): Double = START + (level.coerceIn(1, 10) - 1) * 80.0

    /**
     * A rating of 1170 maps to level 3. Anything below 1080 maps to level 1.
     */
    fun levelFor(rating: Double): Int = (((rating - START) / 80.0).toInt() + 1).coerceIn(1, 10)
}
