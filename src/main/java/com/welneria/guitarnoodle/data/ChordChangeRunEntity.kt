package com.welneria.guitarnoodle.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Chord changing drill runs
@Entity(tableName = "chord_change_runs")
data class ChordChangeRunEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val pair: String,        // chord pair
    val changes: Int,        // changes counted in the run
    val seconds: Int,        // run length in seconds
    val ts: Long
)
