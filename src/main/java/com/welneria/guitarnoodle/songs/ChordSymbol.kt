package com.welneria.guitarnoodle.songs

import com.welneria.guitarnoodle.theory.ChordLookup
import com.welneria.guitarnoodle.theory.Roots

/**
 * A chord name read for analysis: its root, the pitch classes it sounds and a broad [Quality]
 * (what Roman numerals mark). The tones come from [ChordLookup]; the chart spellings it doesn't
 * know ("Cmaj", "CM7", "C+", "Csus", "Cm7add9", "C7b5", …) are mapped onto its kinds first.
 */
data class ChordSymbol(
    val text: String,
    val rootPc: Int,
    val pitchClasses: Set<Int>,
    val quality: Quality,
) {
    /** The broad family of a chord; [minorish] chords get a lower-case numeral. */
    enum class Quality(val minorish: Boolean) {
        MAJOR(false), MINOR(true), DOM7(false), MAJ7(false), MIN7(true),
        DIM(true), AUG(false), SUS(false), POWER(false),
    }

    companion object {
        // Chart spellings of kinds that ChordLookup knows under another suffix.
        private val ALIASES = mapOf("maj" to "", "min" to "m", "min7" to "m7", "M7" to "maj7", "+" to "aug", "sus" to "sus4")
        // Alterations written after a kind, as in "Cm7add9" or "C7b5".
        private val MODIFIERS = listOf("sus2", "sus4", "add9", "b5", "#5", "b9", "#9")

        /** Reads a chord name such as "F#m7" or "Bbsus4"; null when it isn't one. */
        fun parse(text: String): ChordSymbol? {
            val t = text.trim()
            // The same root rule as ChordLookup: a '#' or 'b' after the letter is the accidental.
            val split = if (t.length > 1 && (t[1] == '#' || t[1] == 'b')) 2 else 1
            val root = t.take(split)
            val rootPc = Roots.pc(root) ?: return null
            val suffix = t.drop(split)
            val iv = intervals(root, suffix)
                ?: MODIFIERS.firstOrNull { suffix.endsWith(it) }?.let { m ->
                    intervals(root, suffix.removeSuffix(m))?.let { alter(it, m) }
                }
                ?: return null
            return ChordSymbol(t, rootPc, iv.map { (rootPc + it) % 12 }.toSet(), qualityOf(iv))
        }

        /** Semitones above the root (0..11) of a kind ChordLookup knows, or null. */
        private fun intervals(root: String, suffix: String): Set<Int>? =
            ChordLookup.parse(root + (ALIASES[suffix] ?: suffix))?.let { spec ->
                spec.pcs.map { Math.floorMod(it - spec.rootPc, 12) }.toSet()
            }

        private fun alter(iv: Set<Int>, m: String): Set<Int> = when (m) {
            "sus2" -> iv - 3 - 4 + 2
            "sus4" -> iv - 3 - 4 + 5
            "add9" -> iv + 2
            "b5" -> iv - 7 + 6
            "#5" -> iv - 7 + 8
            "b9" -> iv - 2 + 1
            else -> iv - 2 + 3 // #9
        }

        /** The family from the tones: the third decides major/minor, then the fifth and seventh. */
        private fun qualityOf(iv: Set<Int>): Quality {
            val minorThird = 3 in iv && 4 !in iv
            return when {
                minorThird && 6 in iv && 7 !in iv -> Quality.DIM
                4 in iv && 8 in iv && 7 !in iv -> Quality.AUG
                3 !in iv && 4 !in iv -> if (2 in iv || 5 in iv) Quality.SUS else Quality.POWER
                minorThird -> if (10 in iv) Quality.MIN7 else Quality.MINOR
                11 in iv -> Quality.MAJ7
                10 in iv -> Quality.DOM7
                else -> Quality.MAJOR
            }
        }
    }
}
