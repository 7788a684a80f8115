package com.welneria.guitarnoodle.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A song the user is learning, with its chords and an optional video. Leave id at 0 so the insert
 * assigns a key. The last four columns came in version 7 and carry its column defaults.
 */
@Entity(tableName = "learning_songs")
data class LearningSongEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val artist: String,
    val keyText: String,
    val chords: String,
    val hiddenChords: String = "",
    val videoId: String = "",
    val startSec: Int = 0,
    val notes: String = "",
    val addedMs: Long,
    val updatedMs: Long,
    @ColumnInfo(defaultValue = "youtube") val videoKind: String = "youtube",
    @ColumnInfo(defaultValue = "") val videoUrl: String = "",
    @ColumnInfo(defaultValue = "0") val capo: Int = 0,
    @ColumnInfo(defaultValue = "") val chordSource: String = "",
)
