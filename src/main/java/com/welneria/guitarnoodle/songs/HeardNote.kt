package com.welneria.guitarnoodle.songs

/** A detected note: its time span, MIDI pitch and velocity. */
data class HeardNote(
    val start: Double,
    val end: Double,
    val midi: Int,
    val velocity: Int,
)
