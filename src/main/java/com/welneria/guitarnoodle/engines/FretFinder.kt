package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.audio.Tuning
import kotlin.random.Random

/**
 * The Fret-Finder drill content: given a note, find it on a named string.
 *
 * It derives prompts from [Notes]/[Tuning], so the asked note always matches
 * the chosen tuning. One canonical position per (string, fret).
 *
 * Difficulty curve: level 1 strings 6-5, level 2 strings 6-4, both up to
 * fret 5; 3 all strings up to fret 5; 4 up to fret 7; 5 the full neck up to
 * fret 12; 6-10 the same plus sharps. Levels 1-5 only ask natural notes.
 */
object FretFinder {

    private const val TOP_FRET = 12

    /** Pitch classes of the natural notes (C D E F G A B). */
    private val NATURALS = setOf(0, 2, 4, 5, 7, 9, 11)

    /** Strings, highest fret and whether sharps are asked, per level. */
    private fun rule(level: Int): Rule = when (level.coerceIn(1, 10)) {
        // Levels outside 1..10 are clamped first, so 0 behaves as level 1 and 15 as level 10.
        1 -> Rule(listOf(6, 5), 5, false)
        2 -> Rule(listOf(6, 5, 4), 5, false)
        3 -> Rule((1..6).toList(), 5, false)
        4 -> Rule((1..6).toList(), 7, false)
        5 -> Rule((1..6).toList(), TOP_FRET, false)
        else -> Rule((1..6).toList(), TOP_FRET, true) // 6-10: + sharps
    }

    /**
     * Index 6 - string maps string 6 to index 0. Example: open 40 plus fret 1 is 41, and 41 mod 12
     * = 5 is in NATURALS.
     */
    fun candidates(level: Int, tuning: Tuning = Tuning.byId("standard")): List<Pair<Int, Int>> {
        val r = rule(level)
        return r.strings.flatMap { string ->
            val open = tuning.strings[6 - string]
            (0..r.maxFret)
                .filter { fret ->
                    r.sharps || Math.floorMod(fret + open, 12) in NATURALS
                }
                .map { string to it }
        }
    }

    /** A fresh question; never repeats the previous (string,fret). */
    fun question(
        level: Int,
        rng: Random,
        avoid: FretQuestion? = null,
        tuning: Tuning = Tuning.byId("standard"),
    ): FretQuestion {
        // The previous position is excluded; random() throws if this leaves the pool empty.
        val pool = candidates(level, tuning)
            .filter { (s, f) -> avoid == null || !(s == avoid.string && f == avoid.fret) }
        val (string, fret) = pool.random(rng)
        val midi = tuning.strings[6 - string] + fret
        // dropLast(1) removes one trailing character, the octave. The level is clamped the same
        // way as in rule().
        return FretQuestion(string, Notes.name(midi).dropLast(1), midi, fret, level.coerceIn(1, 10))
    }

    /**
     * strings run from 1 (thinnest) to 6 (thickest), as in FretQuestion.
     */
    private data class Rule(val strings: List<Int>, val maxFret: Int, val sharps: Boolean)
}
