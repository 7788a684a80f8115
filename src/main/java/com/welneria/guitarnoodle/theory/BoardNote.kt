package com.welneria.guitarnoodle.theory

/** One note sitting somewhere on the neck grid, classified for drawing. */
data class BoardNote(
    val string: Int,
    val fret: Int,
    val pc: Int,
    val tone: Tone,
    val name: String,
    val isRoot: Boolean,
)
