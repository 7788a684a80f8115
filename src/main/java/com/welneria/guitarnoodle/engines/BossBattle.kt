package com.welneria.guitarnoodle.engines

import kotlin.random.Random

/**
 * The end-of-world exam: by default six notes alternating staff and tab, no repeats,
 * and five of them must be right to clear it.
 */
class BossBattle(
    val level: Int,
    rng: Random,
    val count: Int = 6,
    val passMark: Int = 5,
) {
    init {
        // The pass mark must be reachable, so it cannot exceed count.
        require(count >= 1 && passMark in 1..count)
    }

    val questions: List<SightQuestion>
    private val answers = ArrayList<Boolean>()

    init {
        // Alternate staff and tab so the exam covers both notations, and try to keep
        // every note distinct.
        val chosen = mutableListOf<SightQuestion>()
        var prev: SightQuestion? = null
        repeat(count) { i ->
            val mode = if (i % 2 == 0) ReadingMode.STAFF else ReadingMode.TAB
            var q = SightReading.question(level, rng, mode, prev)
            var guard = 0
            // Retry at most 20 times to avoid repeating a string and fret pair. After that the
            // duplicate is kept rather than looping forever.
            while (chosen.any { it.string == q.string && it.fret == q.fret } && guard++ < 20) {
                q = SightReading.question(level, rng, q.mode, prev)
            }
            chosen += q
            prev = q
        }
        questions = chosen
    }

    val index: Int get() = answers.size
    val current: SightQuestion? get() = questions.getOrNull(index)
    val finished: Boolean get() = answers.size >= count

    val correct: Int get() = answers.count { it }
    val wrong: Int get() = answers.size - correct
    val results: List<Boolean> get() = answers.toList()

    fun answer(right: Boolean) {
        // Extra answers are dropped, so index stops at count and current becomes null.
        if (!finished) answers += right
    }

    /** True once the player has already secured the pass mark. */
    val cleared: Boolean get() = correct >= passMark

    /** True when even a perfect run can no longer reach the pass mark. */
    val lost: Boolean get() = (count - wrong) < passMark

    val decided: Boolean get() = cleared || lost
}
