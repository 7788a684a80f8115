package com.welneria.guitarnoodle.engines

/** Orders whole progressions by their position in the pool. */
class ProgressionComparator(private val pool: List<List<Int>>) : Comparator<List<Int>> {
    /**
     * A progression missing from the pool gets index -1 and sorts first.
     */
    override fun compare(a: List<Int>, b: List<Int>) =
        pool.indexOf(a).compareTo(pool.indexOf(b))
}
