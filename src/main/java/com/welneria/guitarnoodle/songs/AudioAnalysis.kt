package com.welneria.guitarnoodle.songs

/**
 * Result of estimating one recording: a tempo, where bar one starts, and a
 * chord per bar.
 *
 * [bpm] and the chords are estimates, not facts. Where no chord was confident
 * the bar's [chords] entry is `null`.
 */
data class AudioAnalysis(
    val bpm: Int,
    /** Time of bar one's downbeat, seconds from the start of the file. */
    val firstBarSec: Double,
    /** One chord name per bar, null where nothing clear was heard. */
    val chords: List<String?>,
    val durationSec: Double,
    /** Share of bars whose chord scored at or above the match threshold. */
    val chordConfidence: Double,
) {
    /** Length of one 4/4 bar in seconds. */
    val barSec: Double get() = 240.0 / bpm
}
