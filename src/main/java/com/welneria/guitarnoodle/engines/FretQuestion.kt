package com.welneria.guitarnoodle.engines

/** What the Fret-Finder drill will ask. */
data class FretQuestion(
    val string: Int,        // 1..6
    val noteName: String,   // note without octave, e.g. "F#"
    val targetMidi: Int,
    val fret: Int,
    val level: Int,
) {
    val prompt: String get() = "Play $noteName on the ${ordinal(string)} string"
    private fun ordinal(n: Int) = when (n) {
        // Any n other than 1..5, including 0 or 7, reads as the 6th string.
        1 -> "1st (thinnest)"; 2 -> "2nd"; 3 -> "3rd"; 4 -> "4th"; 5 -> "5th"
        else -> "6th (thickest)"
    }
}
