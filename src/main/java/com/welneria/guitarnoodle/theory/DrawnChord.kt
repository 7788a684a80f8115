package com.welneria.guitarnoodle.theory

import com.welneria.guitarnoodle.content.ChordDef

/** A chord resolved to real fingerings + sounding notes. */
data class DrawnChord(
    val def: ChordDef,
    val baseFret: Int,
    val midis: List<Int>,
    val label: String,
)
