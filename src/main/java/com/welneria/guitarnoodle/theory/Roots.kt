package com.welneria.guitarnoodle.theory

/** Root names and their pitch classes (octave-free). */
object Roots {
    /** Display spellings, sharps and flats. */
    val ALL = listOf("C", "C#", "Db", "D", "D#", "Eb", "E", "F", "F#", "Gb", "G", "G#", "Ab", "A", "A#", "Bb", "B")

    /**
     * Also maps E#, B#, Cb and Fb, which ALL omits, so pc() accepts those spellings too.
     */
    private val PC: Map<String, Int> = mapOf(
        "C" to 0, "C#" to 1, "Db" to 1, "D" to 2, "D#" to 3, "Eb" to 3, "E" to 4,
        "F" to 5, "F#" to 6, "Gb" to 6, "G" to 7, "G#" to 8, "Ab" to 8, "A" to 9,
        "A#" to 10, "Bb" to 10, "B" to 11,
        "E#" to 5, "B#" to 0, "Cb" to 11, "Fb" to 4,
    )

    /**
     * Returns null for any spelling not in the map, including lowercase names.
     */
    fun pc(name: String): Int? = PC[name]
}
