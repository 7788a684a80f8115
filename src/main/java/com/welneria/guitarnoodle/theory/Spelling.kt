package com.welneria.guitarnoodle.theory

import java.lang.Math.floorMod

object Spelling {
    private const val LETTERS = "CDEFGAB"
    private val NATURAL = intArrayOf(0, 2, 4, 5, 7, 9, 11) // C D E F G A B

    // Major-scale semitones for each degree; formula() spells a tone by its deviation from these.
    private val MAJOR_SEMIS = mapOf(1 to 0, 2 to 2, 3 to 4, 4 to 5, 5 to 7, 6 to 9, 7 to 11,
        9 to 14, 11 to 17, 13 to 21)

    /** Spell root + tone as a note name, e.g. D + minor third -> "F". */
    fun note(root: String, tone: Tone): String {
        val rootPc = Roots.pc(root) ?: error("unknown root $root")
        val letterIdx = LETTERS.indexOf(root[0]) // first char of the root is its letter
        // Letters wrap mod 7, so compound degrees like 9 reuse the 2nd's letter.
        val idx = (letterIdx + tone.degree - 1) % 7
        val target = (rootPc + tone.semis) % 12
        // Folds the gap into -6..5 so wraparound reads as a small accidental; D + minor third
        // gives idx 3 (F), target 5, deviation 0.
        val deviation = floorMod(floorMod(target - NATURAL[idx], 12) + 6, 12) - 6
        val acc = when (deviation) { 0 -> ""; 1 -> "#"; -1 -> "b"; 2 -> "##"; -2 -> "bb"; else -> error("can't spell $root + $tone") }
        return "${LETTERS[idx]}$acc"
    }

    /** Readable structure string, e.g. dorian -> "1 2 b3 4 5 6 b7" (deviation from major). */
    fun formula(tones: List<Tone>): String =
        tones.joinToString(" ") { t ->
            val delta = t.semis - (MAJOR_SEMIS[t.degree] ?: 0)
            val acc = when (delta) { 0 -> ""; 1 -> "#"; -1 -> "b"; 2 -> "##"; -2 -> "bb"; else -> "?" }
            "${acc}${t.degree}"
        }

    /** Pitch class (0–11) of a note name like "F#", "Bb", "C". */
    fun pcOf(noteName: String): Int {
        var v = NATURAL[LETTERS.indexOf(noteName[0])]
        // Only '#' and 'b' change the value; floorMod keeps "Cb" at 11, not -1.
        noteName.drop(1).forEach { c -> v += when (c) { '#' -> 1; 'b' -> -1; else -> 0 } }
        return floorMod(v, 12)
    }
}
