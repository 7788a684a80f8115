package com.welneria.guitarnoodle.songs

/**
 * A library row: the index entry (if any), the parsed [song] and the
 * warnings produced while parsing it.
 */
data class LibrarySong(
    val entry: SongIndexEntry?,
    val song: Song,
    val warnings: List<ParseWarning> = emptyList(),
)
