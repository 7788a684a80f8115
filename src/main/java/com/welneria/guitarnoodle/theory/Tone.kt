package com.welneria.guitarnoodle.theory

// A tone given as semitones above the root and its scale degree.
data class Tone(val semis: Int, val degree: Int)
