package com.welneria.guitarnoodle.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved take: the WAV file's name under the app's recordings folder and what the list shows.
 * Leave id at 0 so the insert assigns a key.
 */
@Entity(tableName = "recordings")
data class RecordingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fileName: String,
    val label: String,
    val createdMs: Long,
    val epochDay: Long,
    val durationMs: Long,
    val sampleRate: Int,
)
