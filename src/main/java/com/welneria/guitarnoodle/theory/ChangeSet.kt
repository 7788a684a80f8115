package com.welneria.guitarnoodle.theory

/** A canonical change, described in Roman numerals so it works in any key. */
data class ChangeSet(
    val id: String,
    /** Progression chords in order: "I","IV","V" major; "i","VI","VII" minor; "7" suffix dominant. */
    val numerals: List<String>,
    val minorKey: Boolean,
    val blurb: String,
    val songs: String,
) {
    /**
     * For example, I, V, vi, IV becomes "I – V – vi – IV".
     */
    val title get() = numerals.joinToString(" – ")
}
