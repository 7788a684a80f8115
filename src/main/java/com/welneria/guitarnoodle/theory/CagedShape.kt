package com.welneria.guitarnoodle.theory

/** Frets per string, lowest string first. -1 = muted, 0 = open. */
data class CagedShape(
    val letter: Char,
    val frets: List<Int>,
    val position: Int,        // base fret
    val minor: Boolean,       // whether this shape plays the minor quality of the root
    val rootPc: Int,          // pitch class of the root note
) {
    val name: String get() = "$letter shape"
    /**
     * Muted strings (-1) are skipped, so this is the lowest fretted or open string; 0 if every
     * string is muted.
     */
    val lowest: Int get() = frets.filter { it >= 0 }.minOrNull() ?: 0
    /**
     * Unlike lowest, muted strings count here, so an all-muted shape gives -1.
     */
    val highest: Int get() = frets.maxOrNull() ?: 0

    /** MIDI numbers of the sounding strings. */
    fun midis(): List<Int> = frets.mapIndexedNotNull { i, f -> if (f < 0) null else Voicings.OPEN[i] + f }
}
