package com.welneria.guitarnoodle.songs

/**
 * One fret on one string: string 1..6, fret 0..[MAX_FRET] (fret 0 = open string).
 */
data class TabNote(
    val string: Int,
    val fret: Int,
) {
    /**
     * Every TabNote is checked at construction, so other code can trust string and fret ranges.
     */
    init {
        require(string in 1..6) { "string must be 1..6, was $string" }
        require(fret in 0..MAX_FRET) { "fret must be 0..$MAX_FRET, was $fret" }
    }

    companion object {
        const val MAX_FRET = 30
    }
}
