package com.welneria.guitarnoodle.songs

import kotlinx.serialization.Serializable

/** A versioned list of song entries. */
@Serializable
data class SongIndex(
  val version: Int,
  val songs: List<SongIndexEntry>,
)
