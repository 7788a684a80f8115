package com.welneria.guitarnoodle.learning

/** Where a proposal's chords came from. */
data class ChordSource(val url: String, val site: String, val label: String, val score: Int)
