package com.welneria.guitarnoodle.engines

/**
 * Something to play: a set of notes, or a series of chords.
 */
sealed interface Sound {
    /** MIDI notes, with a harmonic flag. */
    data class Notes(val midis: List<Int>, val harmonic: Boolean) : Sound

    /** Chords, one after another. */
    data class Progression(val chords: List<List<Int>>) : Sound
}
