package com.welneria.guitarnoodle.theory

/** Shorthand for writing the tone lists compactly. */
internal fun tonesOf(vararg pairs: Pair<Int, Int>) = pairs.map { Tone(it.first, it.second) }
