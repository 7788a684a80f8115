package com.welneria.guitarnoodle

import com.welneria.guitarnoodle.engines.AttemptRow
import com.welneria.guitarnoodle.engines.BossBattle
import com.welneria.guitarnoodle.engines.FretFinder
import com.welneria.guitarnoodle.engines.MistakeGym
import com.welneria.guitarnoodle.engines.NoteHold
import com.welneria.guitarnoodle.engines.ReadingMode
import com.welneria.guitarnoodle.engines.StaffNotation
import kotlin.math.pow
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the note drills' engines: what counts as a held note, a weak note, a cleared boss. */
class NoteEnginesTest {
    private fun cents(hz: Double, c: Double) = hz * 2.0.pow(c / 1200.0)

    @Test fun noteHoldNeedsFourSteadyInTuneFramesAfterListenFrom() {
        val h = NoteHold(45) // A2, 110 Hz
        repeat(3) { assertFalse(h.onReading(110.0, 1000L + it, 1000L)) }
        // One frame 50 cents sharp starts the run over, and its cents are kept signed.
        assertFalse(h.onReading(cents(110.0, 50.0), 1003L, 1000L))
        assertEquals(50.0, h.lastCents!!, 0.01)
        repeat(3) { assertFalse(h.onReading(110.0, 1004L + it, 1000L)) }
        // Silence resets the run too and forgets the cents.
        assertFalse(h.onReading(0.0, 1007L, 1000L))
        assertNull(h.lastCents)
        // Frames before listenFrom (the reference tone still ringing) never count.
        repeat(6) { assertFalse(h.onReading(110.0, 1100L, 2000L)) }
        // The octave above is 1200 cents off, not the same note.
        repeat(6) { assertFalse(h.onReading(220.0, 2000L, 2000L)) }
        repeat(3) { assertFalse(h.onReading(cents(110.0, -30.0), 2001L + it, 2000L)) }
        assertTrue(h.onReading(cents(110.0, -30.0), 2004L, 2000L))
        // Once held, later readings change nothing.
        assertTrue(h.onReading(0.0, 2005L, 2000L))
        assertEquals(-30.0, h.lastCents!!, 0.01)
        assertTrue(h.achieved)
    }

    @Test fun weakNotesKeepMissesUntilTwoRightInARow() {
        fun r(m: String, ref: String, ts: Long, ok: Boolean) = AttemptRow(m, ref, ts, ok)
        val rows = listOf(
            // (6,5): one miss, then one right: gone.
            r("fretboard_finder", "s6:A:f5:L1", 1, false), r("mistake_gym", "s6:A:f5:L0", 2, true),
            // (5,3): missed in both drills (two ref schemes, one note), then one right: still weak.
            r("sight_reading", "sr:STAFF:s5f3:L1", 3, false), r("fretboard_finder", "s5:C:f3:L1", 4, false),
            r("mistake_gym", "s5:C:f3:L0", 5, true),
            // (4,2) and (2,1): latest attempt missed.
            r("sight_reading", "sr:TAB:s4f2:L2", 6, false), r("fretboard_finder", "s2:C:f1:L1", 8, false),
            // (3,0): three misses, then two right in a row: cleared.
            r("fretboard_finder", "s3:G:f0:L1", 9, false), r("fretboard_finder", "s3:G:f0:L1", 10, false),
            r("sight_reading", "sr:TAB:s3f0:L1", 11, false), r("mistake_gym", "s3:G:f0:L0", 12, true),
            r("mistake_gym", "s3:G:f0:L0", 13, true),
            // Other modules and refs that are no fret location are not notes.
            r("ear_gym", "s1:E:f0:L1", 14, false), r("fretboard_finder", "s1:E:f30:L1", 15, false),
            r("fretboard_finder", "boss:L1", 16, false),
        )
        val weak = MistakeGym.weakNotes(rows.shuffled(Random(4)))
        // Most misses first, then the most recent miss.
        assertEquals(listOf("5:3", "2:1", "4:2"), weak.map { it.key })
        assertEquals(2, weak[0].misses)
        assertEquals(4L, weak[0].lastMissTs)
        assertEquals(listOf("5:3"), MistakeGym.weakNotes(rows, limit = 1).map { it.key })
        // A gym retest ref reads back as the same note.
        assertEquals(5 to 3, MistakeGym.noteOf(MistakeGym.refFor(5, 3, "C")))
    }

    @Test fun bossBattleClearsAtFiveOfSixAndIsLostAtTwoMisses() {
        val b = BossBattle(3, Random(1))
        assertEquals(List(3) { listOf(ReadingMode.STAFF, ReadingMode.TAB) }.flatten(), b.questions.map { it.mode })
        assertEquals(6, b.questions.map { it.string to it.fret }.distinct().size)
        b.answer(false)
        repeat(4) { b.answer(true) }
        assertFalse(b.decided)
        b.answer(true)
        assertTrue(b.cleared && b.finished)
        // Answers after the last question are dropped.
        b.answer(false)
        assertEquals(6, b.index)
        assertNull(b.current)

        val lost = BossBattle(1, Random(2))
        lost.answer(false)
        assertFalse(lost.decided)
        lost.answer(false)
        assertTrue(lost.lost && lost.decided && !lost.cleared)
        // Five right before any miss settles it early.
        val early = BossBattle(1, Random(3)).apply { repeat(5) { answer(true) } }
        assertTrue(early.decided && early.cleared && !early.finished)
        assertThrows(IllegalArgumentException::class.java) { BossBattle(1, Random(3), count = 4, passMark = 5) }
    }

    @Test fun questionsFollowTheLevelAndAreWrittenAnOctaveUp() {
        // Level 1: the two thick strings, frets 0-5, natural notes only.
        val l1 = FretFinder.candidates(1)
        assertEquals(listOf(6 to 0, 6 to 1, 6 to 3, 6 to 5, 5 to 0, 5 to 2, 5 to 3, 5 to 5), l1)
        assertTrue(FretFinder.candidates(6).contains(1 to 2)) // F#4 from level 6
        val rng = Random(5)
        var prev = FretFinder.question(1, rng)
        repeat(30) {
            val q = FretFinder.question(1, rng, prev)
            assertFalse(q.string == prev.string && q.fret == prev.fret)
            prev = q
        }
        // Low E (MIDI 40) is written as E3, seven steps under the bottom line, with ledger lines.
        val e = StaffNotation.write(40)
        assertEquals("E3" to -7, e.writtenName to e.steps)
        assertEquals(listOf(-2, -4, -6), e.ledgerSteps)
        val fs = StaffNotation.write(66)
        assertEquals("F#5" to 8, fs.writtenName to fs.steps)
        assertTrue(fs.ledgerSteps.isEmpty())
    }
}
