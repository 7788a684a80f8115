package com.welneria.guitarnoodle.songs

/** A parsed song together with its parse warnings. */
data class ParsedSong(
    val song: Song,
    val warnings: List<ParseWarning>,
)
