package com.welneria.guitarnoodle.theory

/** One playable way to voice a chord: one fret per string; a negative fret is muted, 0 is open. */
data class Voicing(
    val frets: List<Int>,
    val fingers: List<Int>,
    val barre: Int?,
    val score: Double,
) {
    val fretted get() = frets.filter { it > 0 }
    val lowestFret get() = fretted.minOrNull() ?: 0
    /**
     * Clamped so an all-muted voicing reports 0, not a negative fret.
     */
    val highestFret get() = frets.maxOrNull()?.coerceAtLeast(0) ?: 0
    /** Where the grid starts: open-position (1) unless we reach past the 5th fret. */
    val baseFret get() = if (highestFret > 5 && fretted.isNotEmpty()) lowestFret else 1

    /** Concrete MIDI pitch for each sounded string. */
    fun midis(): List<Int> =
        frets.mapIndexedNotNull { i, f -> if (f < 0) null else Voicings.OPEN[i] + f }

    /**
     * Open strings (0) count as sounded; only negative frets are muted.
     */
    fun sounded(): Int = frets.count { it >= 0 }
}
