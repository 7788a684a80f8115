package com.welneria.guitarnoodle.theory

/** One circle-of-fifths position: the major key, its relative minor, their enharmonic spellings
 *  and the key-signature sharp count (negative = flats). */
data class CircleKey(val position: Int, val major: String, val altMajor: String?, val minor: String, val altMinor: String?, val sharps: Int)
