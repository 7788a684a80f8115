package com.welneria.guitarnoodle.engines

/** One way to play a note: a string (1..6) and a fret. */
data class FretPos(val string: Int, val fret: Int) {
    /** MIDI of this position against [openStrings] (index 0=low E … 5=high e). */
    fun midi(openStrings: List<Int> = STANDARD): Int = openStrings[6 - string] + fret

    companion object {
        /**
         * Low string first, so string 1 at fret 3 gives 64 + 3 = 67.
         */
        val STANDARD = listOf(40, 45, 50, 55, 59, 64)
    }
}
