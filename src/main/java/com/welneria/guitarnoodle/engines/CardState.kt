package com.welneria.guitarnoodle.engines

/** Card memory: the numbers the scheduling math works on. */
data class CardState(
    val stability: Double = 0.0,
    val difficulty: Double = 0.0,
    val state: Int = 0,
    val reps: Int = 0,
    val lapses: Int = 0,
    val dueMs: Long? = null,
    val lastReviewMs: Long? = null,
)
