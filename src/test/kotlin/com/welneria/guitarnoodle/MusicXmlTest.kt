/*
 * Checks MusicXml.parse, which reads partwise MusicXML into a song, either plain or zipped. The
 * song holds tempo, sections, bar chords and note events timed in quarter notes, along with any
 * warnings. The scores come from SongFiles: tune for a whole file, score and note for hand-built
 * measures, and mxl for the zipped form. The timing test pins how chord notes, backup, rests,
 * grace notes and ties move the time cursor.
 */
package com.welneria.guitarnoodle

import com.welneria.guitarnoodle.SongFiles.note
import com.welneria.guitarnoodle.SongFiles.score
import com.welneria.guitarnoodle.songs.MusicXml
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MusicXmlTest {
    private fun parse(xml: String) = MusicXml.parse(xml.toByteArray(), "x")

    private fun failure(bytes: ByteArray) = SongFiles.failure { MusicXml.parse(bytes, "x") }

    @Test fun readsPlainAndZipped() {
        // The same tune must decode the same way whether it is given as plain text or zipped.
        for (bytes in listOf(SongFiles.tune("Tune").toByteArray(), SongFiles.mxl(SongFiles.tune("Tune")))) {
            val song = MusicXml.parse(bytes, "x").song
            assertEquals("Tune", song.title)
            assertEquals(96, song.tempo)
            assertEquals(listOf("Intro" to 0), song.sections)
            assertEquals(listOf("Am", "Em"), song.bars.map { it.chord })
            // Two divisions a quarter: durations 4, 2, 2 land on quarters 0, 2 and 3.
            assertEquals(listOf(0.0 to 57, 2.0 to 60, 3.0 to 64, 4.0 to 52), song.events.map { it.startQ to it.midi })
            // The tab from <technical> is kept; the rest are placed by the assigner.
            assertEquals(3 to 2, song.events[0].string to song.events[0].fret)
        }
    }

    @Test fun timingRules() {
        val (s, warnings) = parse(score(
            // a chord tone shares its start; a second voice after <backup> doesn't shorten the bar
            note("C", 4, 2) + note("E", 4, 2, "<chord/>") + "<backup><duration>2</duration></backup>" +
                note("G", 3, 1) + "<note><rest/><duration>1</duration></note>" + note("D", 4, 2, "<grace/>") + note("A", 3, 2),
            // a tie over the barline folds into the note before it
            note("A", 3, 1, "<tie type=\"stop\"/>") + note("B", 3, 3),
        )).let { it.song to it.warnings }
        // Bar one: C4 and E4 start at 0, and backup 2 returns the cursor to 0 for G3. The rest
        // then moves it to 2, the grace D4 is dropped, and A3 starts at 2. Bar two starts at 4,
        // where the tied A3 folds away, leaving B3 at 5.
        assertEquals(listOf(0.0 to 55, 0.0 to 60, 0.0 to 64, 2.0 to 57, 5.0 to 59), s.events.map { it.startQ to it.midi }.sortedWith(compareBy({ it.first }, { it.second })))
        // The A3 lasts its own 2 quarters plus the tied 1 from bar two, 3 in all.
        assertEquals(3.0, s.events.first { it.midi == 57 }.durQ, 1e-9)
        assertEquals(listOf(4.0, 4.0), s.bars.map { it.lengthQ })
        // The dropped grace note is reported as a warning.
        assertTrue(warnings.any { it.message.contains("grace") })
    }

    @Test fun refusesWhatIsNotAScore() {
        assertTrue(failure("not xml at all".toByteArray()).contains("doesn't look like a MusicXML file"))
        // Each refusal names its cause: a timewise score, a score with no parts, or a part holding
        // only rests.
        assertTrue(failure("<score-timewise/>".toByteArray()).contains("timewise"))
        assertTrue(failure("<score-partwise/>".toByteArray()).contains("no parts"))
        assertTrue(failure(score("<note><rest/><duration>4</duration></note>").toByteArray()).contains("no notes"))
    }
}
