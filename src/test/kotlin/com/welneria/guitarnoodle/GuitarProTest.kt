/*
 * Checks GuitarPro.parse on files built by SongFiles.gp from a version, a title and a list of
 * bars. The parser returns a song with title, tempo, bars, sections and note events timed in
 * quarter notes. Versions 3 to 5 must decode the same content the same way, and rests must advance
 * time without making events. Unreadable or unsupported input must fail with a message that
 * SongFiles.failure captures.
 */
package com.welneria.guitarnoodle

import com.welneria.guitarnoodle.SongFiles.GpBar
import com.welneria.guitarnoodle.songs.GuitarPro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GuitarProTest {
    /**
     * Returns the text of the failure that parse raises, so each case is matched by substring.
     */
    private fun failure(bytes: ByteArray) = SongFiles.failure { GuitarPro.parse(bytes, "x") }

    @Test fun readsVersions345Alike() {
        for (v in 3..5) {
            val song = GuitarPro.parse(SongFiles.gp(v, "Riff $v", SongFiles.POP), "id").song
            assertEquals("Riff $v", song.title)
            assertEquals(120, song.tempo)
            assertEquals(9, song.bars.size)
            assertEquals(listOf("Verse" to 0, "Chorus" to 4), song.sections)
            assertEquals(listOf("C", "G", "Am", "F"), song.bars.take(4).map { it.chord })
            // String 5 fret 3 is C3; beats fall on the quarters.
            assertEquals(48, song.events.first().midi)
            assertEquals(listOf(0.0, 1.0, 2.0, 3.0), song.bars[0].beats.map { it.startQ })
            // Nine bars of four quarters give 36 quarters in all.
            assertEquals(36.0, song.totalQ, 1e-9)
        }
    }

    @Test fun restsKeepTheirTime() {
        val song = GuitarPro.parse(SongFiles.gp(5, "R", listOf(GpBar(null, null, listOf(null, 1 to 0, null, 2 to 1)))), "id").song
        // Beats one and three are rests, so the notes start at quarters 1 and 3; each pair is
        // string to fret, for example string 1 open gives 64 and string 2 fret 1 gives 60.
        assertEquals(listOf(1.0 to 64, 3.0 to 60), song.events.map { it.startQ to it.midi })
        assertEquals(4.0, song.bars[0].lengthQ, 1e-9)
    }

    @Test fun refusesWhatItCannotRead() {
        assertTrue(failure(ByteArray(10)).contains("too small"))
        assertTrue(failure("BCFZ".toByteArray() + ByteArray(60)).contains("Guitar Pro 6 and 7"))
        val good = SongFiles.gp(5, "T", SongFiles.POP)
        // Cutting a valid file in half makes the reader run out of bytes partway.
        assertTrue(failure(good.copyOf(good.size / 2)).contains("ended unexpectedly"))
        val v6 = good.copyOf().also { it[21] = '6'.code.toByte() }
        assertTrue(failure(v6).contains("Guitar Pro 6 files aren't supported"))
        val junk = good.copyOf().also { it[1] = 'X'.code.toByte() }
        assertTrue(failure(junk).contains("doesn't look like a Guitar Pro file"))
        // A bar of rests only: the track has no notes.
        assertTrue(failure(SongFiles.gp(4, "E", listOf(GpBar(null, null, listOf(null))))).contains("no notes"))
    }
}
