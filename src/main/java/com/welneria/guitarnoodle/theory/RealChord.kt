package com.welneria.guitarnoodle.theory

/** A real chord: spelled name, root pitch class, and resolved match class. */
data class RealChord(val name: String, val rootPc: Int, val quality: Int)
