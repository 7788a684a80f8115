package com.welneria.guitarnoodle.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A song row in the `songs` table; the library lists them by title.
 */
@Entity(tableName = "songs")
data class SongEntity(
  @PrimaryKey val id: String,
  val title: String,
  val artist: String,
  val ext: String,
  val addedMs: Long,
  val trackIndex: Int?,
)
