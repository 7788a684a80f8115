/*
 * Checks the theory helpers: ChordKinds.recognise on tones that carry both a semitone count and a
 * degree, and ChordLookup.parse of chord names. It also covers letter-based Spelling, ScaleCatalog
 * formulas, and the Circle's key signatures, relative keys and diatonic chords.
 */
package com.welneria.guitarnoodle

import com.welneria.guitarnoodle.theory.ChordKinds
import com.welneria.guitarnoodle.theory.ChordLookup
import com.welneria.guitarnoodle.theory.Circle
import com.welneria.guitarnoodle.theory.ScaleCatalog
import com.welneria.guitarnoodle.theory.Spelling
import com.welneria.guitarnoodle.theory.Tone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Chord naming and spelling, and the circle of fifths the theory screens stand on. */
class ChordTheoryTest {
    /**
     * Each pair is (semitones above the root, degree number). The helper returns the recognised
     * kind's id, or null when recognise finds no kind.
     */
    private fun kind(vararg tones: Pair<Int, Int>) = ChordKinds.recognise(tones.map { Tone(it.first, it.second) }.toSet())?.id

    @Test fun recogniseNeedsTheWholeStackWithItsDegrees() {
        assertEquals("major", kind(0 to 1, 4 to 3, 7 to 5))
        assertEquals("m7", kind(0 to 1, 3 to 3, 7 to 5, 10 to 7))
        assertEquals("m7b5", kind(0 to 1, 3 to 3, 6 to 5, 10 to 7))
        assertEquals("sus2", kind(0 to 1, 2 to 2, 7 to 5))
        // Nine semitones reads as a 6th or a double-flat 7th by its degree.
        assertEquals("m6", kind(0 to 1, 3 to 3, 7 to 5, 9 to 6))
        assertEquals("dim7", kind(0 to 1, 3 to 3, 6 to 5, 9 to 7))
        // A seventh chord without its fifth is not found (optional tones still count here).
        assertNull(kind(0 to 1, 4 to 3, 10 to 7))
        // A tone 7 semitones up but marked as degree 2 does not count as a fifth, so no kind
        // matches.
        assertNull(kind(0 to 1, 4 to 3, 7 to 2))
        assertEquals("F#m7b5", ChordLookup.parse("F#m7b5")?.name)
        // ChordLookup rejects CM7 even though ChordSymbol.parse reads it as a major seventh; both
        // reject the lowercase cm.
        assertNull(ChordLookup.parse("CM7")); assertNull(ChordLookup.parse("cm"))
    }

    @Test fun spellingFollowsTheLetterOfEachDegree() {
        assertEquals("F", Spelling.note("D", Tone(3, 3)))
        // G# is pitch class 8, and 8+11=19→7 is a G; the 7th letter up from G is F, so the note
        // takes two sharps. Likewise Db(1)+9=10 lands on Bb but is spelt on the letter C, giving
        // Cbb.
        assertEquals("F##", Spelling.note("G#", Tone(11, 7)))
        assertEquals("Cbb", Spelling.note("Db", Tone(9, 7)))
        assertEquals("E", Spelling.note("D", Tone(14, 9)))
        assertEquals("1 2 b3 4 5 6 b7", ScaleCatalog.byId("dorian")!!.formula)
        assertEquals("1 b3 4 b5 5 b7", ScaleCatalog.byId("blues")!!.formula)
        assertEquals(listOf("Eb", "Gb", "Bb", "Db"), ChordLookup.parse("Ebm7")!!.notes)
        assertEquals(11, Spelling.pcOf("Cb")); assertEquals(1, Spelling.pcOf("Db"))
    }

    @Test fun circleGivesSignaturesRelativesAndDiatonicChords() {
        assertEquals("no sharps or flats", Circle.signatureText(0))
        assertEquals("2 sharps: F# C#", Circle.signatureText(2))
        assertEquals("1 flat: Bb", Circle.signatureText(-1))
        assertEquals(-7, Circle.sharpsForMajor("Cb")); assertEquals(7, Circle.sharpsForMajor("C#"))
        assertEquals(6, Circle.sharpsForMajor("F#")); assertNull(Circle.sharpsForMajor("H"))
        assertEquals("C", Circle.relativeMinor("Eb"))
        assertEquals("F", Circle.key(-1).major); assertEquals("G", Circle.fifthUp(12).major)
        // Passing true asks for A minor, so the list starts on Am and follows the natural minor.
        assertEquals(listOf("Am", "Bdim", "C", "Dm", "Em", "F", "G"), Circle.chordsInKey("A", true).map { it.name })
        val sevenths = Circle.chordsInKey("C", false, sevenths = true)
        assertEquals(listOf("Cmaj7", "Dm7", "Em7", "Fmaj7", "G7", "Am7", "Bm7b5"), sevenths.map { it.name })
        assertEquals(listOf("Imaj7", "ii7", "iii7", "IVmaj7", "V7", "vi7", "vii°7"), sevenths.map { it.roman })
        assertEquals(listOf("F#", "G#", "A#", "B", "C#", "D#", "E#"), Circle.majorScale("F#"))
    }
}
