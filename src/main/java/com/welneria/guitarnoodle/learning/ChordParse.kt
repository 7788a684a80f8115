package com.welneria.guitarnoodle.learning

/** Chord names that were read, and the words that weren't recognized. */
data class ChordParse(val chords: List<String>, val unknown: List<String>)
