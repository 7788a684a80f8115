package com.welneria.guitarnoodle.theory

/** Shorthand for building a [Tone] from a semitone offset and a scale degree. */
internal fun t(semis: Int, degree: Int): Tone = Tone(semis, degree)
