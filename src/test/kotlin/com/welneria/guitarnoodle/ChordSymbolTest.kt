/*
 * Checks ChordSymbol.parse against hand-worked roots, pitch-class sets and qualities. It then
 * checks every combination of kind and alteration that the chart pattern accepts. Each check fails
 * with the chord text as its message.
 */
package com.welneria.guitarnoodle

import com.welneria.guitarnoodle.songs.ChordSymbol
import com.welneria.guitarnoodle.songs.ChordSymbol.Quality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ChordSymbolTest {
    private fun check(text: String, root: Int, pcs: Set<Int>, q: Quality) {
        val c = ChordSymbol.parse(text)!!
        // Pitch classes count up from the root mod 12: F#m7 is 6, 6+3=9, 6+7=13→1 and 6+10=16→4.
        assertEquals(text, Triple(root, pcs, q), Triple(c.rootPc, c.pitchClasses, c.quality))
    }

    @Test fun readsKindsAliasesAndAlterations() {
        check("C", 0, setOf(0, 4, 7), Quality.MAJOR)
        check("F#m7", 6, setOf(6, 9, 1, 4), Quality.MIN7)
        check("Bbmaj7", 10, setOf(10, 2, 5, 9), Quality.MAJ7)
        // The half-diminished seventh reports Quality.DIM while its set still holds the 7th, pitch
        // class 9.
        check("Bm7b5", 11, setOf(11, 2, 5, 9), Quality.DIM)
        check("E7", 4, setOf(4, 8, 11, 2), Quality.DOM7)
        // chart spellings mapped onto known kinds
        check("Cmaj", 0, setOf(0, 4, 7), Quality.MAJOR)
        check("CM7", 0, setOf(0, 4, 7, 11), Quality.MAJ7)
        check("C+", 0, setOf(0, 4, 8), Quality.AUG)
        check("Dsus", 2, setOf(2, 7, 9), Quality.SUS)
        check("A5", 9, setOf(9, 4), Quality.POWER)
        // an alteration after a kind
        check("Cm7add9", 0, setOf(0, 3, 7, 10, 2), Quality.MIN7)
        check("C7b5", 0, setOf(0, 4, 6, 10), Quality.DOM7)
        check("Cmb5", 0, setOf(0, 3, 6), Quality.DIM)
        check("G7#9", 7, setOf(7, 11, 2, 5, 10), Quality.DOM7)
        assertEquals(true, ChordSymbol.parse("Am")!!.quality.minorish)
        // Null is expected for an empty text, an unknown letter, a lowercase root, an unknown
        // suffix, a slash chord and a cut-off alteration.
        for (bad in listOf("", "H", "cm", "Cxyz", "C/G", "Am7b")) assertNull(bad, ChordSymbol.parse(bad))
    }

    @Test fun readsEveryChordTheChartReaderAccepts() {
        // The two optional groups of ChordText's chord pattern, in full.
        val kinds = "maj7 maj9 maj min7 min m7b5 m7 m9 m6 m dim7 dim aug + M7 sus2 sus4 sus add9 13 11 9 7 6 5".split(' ') + ""
        val alters = "sus2 sus4 add9 b5 #5 b9 #9".split(' ') + ""
        // 3 roots × 26 kinds × 8 alterations, the empty ones included, make 624 texts, among them
        // doubled ones such as Csus2sus2.
        for (root in listOf("C", "F#", "Bb")) for (k in kinds) for (a in alters) {
            assertNotNull(root + k + a, ChordSymbol.parse(root + k + a))
        }
    }
}
