package com.welneria.guitarnoodle.songs

/** A problem found while parsing a song: where it occurred and what it is. */
data class ParseWarning(
    val where: String,
    val message: String,
)
