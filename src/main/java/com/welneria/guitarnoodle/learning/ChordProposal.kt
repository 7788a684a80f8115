package com.welneria.guitarnoodle.learning

/**
 * A proposed chord chart: the chord names, how often each occurs, the capo, an optional key hint, the number
 * of chord lines and, when known, the [ChordSource] it came from.
 */
data class ChordProposal(
    val chords: List<String>,
    val counts: Map<String, Int>,
    val capo: Int,
    val keyHint: String?,
    val chordLines: Int,
    val source: ChordSource? = null,
)
