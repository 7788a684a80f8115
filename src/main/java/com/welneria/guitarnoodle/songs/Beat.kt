package com.welneria.guitarnoodle.songs

/** One moment inside a bar: where it starts and how long it lasts, in quarters, and what sounds. */
data class Beat(
    val startQ: Double,
    val durQ: Double,
    val notes: List<TabNote>,
) {
    /** A rest keeps its slot in the bar but sounds nothing. */
    val isRest: Boolean get() = notes.isEmpty()
}
