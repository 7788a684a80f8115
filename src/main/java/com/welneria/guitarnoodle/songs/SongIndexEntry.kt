package com.welneria.guitarnoodle.songs

import kotlinx.serialization.Serializable

/**
 * The catalog entry for one song. `why` is a theory-node id, which [SongLibrary.validate] checks
 * resolves. `license` is a human-readable provenance note and must not be blank.
 */
@Serializable
data class SongIndexEntry(
    val id: String,
    val title: String,
    val artist: String,
    val level: Int,
    val pillar: String,        // one of "Technique", "Repertoire", "Ear", "Knowledge"
    val tempo: Int,
    val blurb: String,
    val why: String,           // theory node id
    val tags: List<String>,
    val license: String,
    val file: String,          // tab file path, read through parseBundled's readFile
)
