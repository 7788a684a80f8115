/*
 * Checks SongDoctor's analysis of a parsed Guitar Pro tab and of chord-only charts: key, relative
 * key, Roman numerals, the repeating loop, a solo scale, section names and chords outside the key,
 * and the null result when nothing parses.
 */
package com.welneria.guitarnoodle

import com.welneria.guitarnoodle.songs.Bar
import com.welneria.guitarnoodle.songs.GuitarPro
import com.welneria.guitarnoodle.songs.Song
import com.welneria.guitarnoodle.songs.SongDoctor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SongDoctorTest {
    /**
     * Bars hold only a chord symbol and no notes, so the analysis rests on chord names alone.
     */
    private fun chart(vararg chords: String) = Song("c", "c", bars = chords.map { Bar(emptyList(), it) })

    @Test fun findsKeyLoopAndScaleOfATab() {
        val a = SongDoctor.analyze(GuitarPro.parse(SongFiles.gp(5, "Pop", SongFiles.POP), "p").song)!!
        assertEquals("C major", a.keyName)
        assertTrue(a.sure)
        assertEquals("A minor", a.relativeName)
        // There is one numeral per bar (nine), while progression is the four-chord loop those bars
        // repeat.
        assertEquals(listOf("I", "V", "vi", "IV", "I", "V", "vi", "IV", "I"), a.numerals)
        assertEquals(listOf("I", "V", "vi", "IV"), a.progression)
        assertEquals("C major pentatonic", a.soloScaleName)
        assertEquals(listOf("C", "D", "E", "G", "A"), a.soloScaleNotes)
        assertEquals(listOf("Verse", "Chorus"), a.form)
        assertTrue(a.outsiders.isEmpty())
    }

    @Test fun minorKeysFlatsAndOutsiders() {
        val a = SongDoctor.analyze(chart("Am", "Dm", "E7", "Am", "Am", "Dm", "E7", "Am"))!!
        assertEquals("A minor", a.keyName)
        assertEquals(listOf("i", "iv", "V7"), a.progression.take(3))
        // E7 holds G#, outside natural minor.
        assertEquals(listOf("E7"), a.outsiders)
        assertEquals(listOf("A", "C", "D", "E", "G"), a.soloScaleNotes)
        // Flat keys are spelled with flats.
        assertEquals("F major", SongDoctor.analyze(chart("F", "Bb", "C7", "F", "F", "Bb", "C7", "F"))!!.keyName)
        // Key root 2 is D as a pitch class counted from C = 0, so C lies ten semitones above it,
        // which makes it a flat seventh.
        assertEquals("bVII", SongDoctor.roman(com.welneria.guitarnoodle.songs.ChordSymbol.parse("C")!!, 2, false))
        // Nothing to go on: no notes and no chords that parse.
        assertNull(SongDoctor.analyze(chart("X", "Y")))
    }
}
