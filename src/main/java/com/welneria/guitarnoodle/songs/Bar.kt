package com.welneria.guitarnoodle.songs

/**
 * One measure of a [Song]: its beats, the chord written over it, the section it opens and its
 * true length in quarter notes (a 4/4 bar unless the source says otherwise).
 */
data class Bar(
    val beats: List<Beat>,
    val chord: String? = null,
    val section: String? = null,
    val lengthQ: Double = 4.0,
)
