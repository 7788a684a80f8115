/*
 * A row of the attempts table; id 0 lets the database assign the key, and cents and timingMs may
 * be null.
 */
package com.welneria.guitarnoodle.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "attempts")
data class AttemptEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val moduleId: String,
    val itemRef: String,
    val ts: Long,
    val ok: Boolean,
    val cents: Double?,
    val timingMs: Int?,
)
