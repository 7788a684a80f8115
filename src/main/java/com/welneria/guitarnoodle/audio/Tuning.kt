package com.welneria.guitarnoodle.audio

import kotlin.math.abs

/**
 * A guitar tuning, low string -> high string. Each entry is the MIDI note number of an
 * open string. [flats] controls how note names are spelled (sharps or flats).
 */
data class Tuning(
    val id: String,
    val label: String,
    val strings: List<Int>,        // MIDI open-string notes, low -> high (size 6)
    val flats: Boolean = false,
) {
    /** Display names of the open strings, low -> high. */
    val names: List<String> get() = strings.map { Notes.name(it, flats) }

    /** Open-string names without octave numbers, separated by spaces. */
    val summary: String get() = strings.joinToString(" ") { Notes.name(it, flats).trimEnd { c -> c.isDigit() || c == '-' } }

    /** Name of open string [stringIndex] (0 = lowest string). */
    fun noteName(stringIndex: Int): String = Notes.name(strings[stringIndex], flats)

    /** Index of the open string closest in pitch to [hz]. */
    fun nearestString(hz: Double, a4: Double = 440.0): Int {
        val midi = Notes.hzToMidi(hz, a4)
        // minBy keeps the first minimum, so a pitch midway between two strings maps to the lower
        // string. An empty strings list throws NoSuchElementException.
        return strings.indices.minBy { abs(strings[it] - midi) }
    }

    /**
     * byId falls back to the first entry, so Standard must stay first in ALL.
     */
    companion object {
        // MIDI: E2=40, A2=45, D3=50, G3=55, B3=59, E4=64. A4=69.
        val ALL = listOf(
            Tuning("standard", "Standard", listOf(40, 45, 50, 55, 59, 64)),
            Tuning("dropD", "Drop D", listOf(38, 45, 50, 55, 59, 64)),
            Tuning("halfDown", "½ step down", listOf(39, 44, 49, 54, 58, 63), flats = true),
            Tuning("cStd", "C Standard (4 down)", listOf(36, 41, 46, 51, 55, 60), flats = true),
            Tuning("dadgad", "DADGAD", listOf(38, 45, 50, 55, 57, 62)),
            Tuning("openG", "Open G", listOf(38, 43, 50, 55, 59, 62)),
            Tuning("openD", "Open D", listOf(38, 45, 50, 54, 57, 62)),
        )
        /**
         * An unknown id returns Standard, never null.
         */
        fun byId(id: String) = ALL.firstOrNull { it.id == id } ?: ALL.first()
    }
}
