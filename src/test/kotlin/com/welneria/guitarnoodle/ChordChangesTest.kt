package com.welneria.guitarnoodle

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.welneria.guitarnoodle.audio.ChordId
import com.welneria.guitarnoodle.audio.ChordMatcher
import com.welneria.guitarnoodle.audio.ChordQuality
import com.welneria.guitarnoodle.audio.ChromaAnalyzer
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.ChangeCounter
import com.welneria.guitarnoodle.engines.SequenceCounter
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandInAudio
import com.welneria.guitarnoodle.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Chord Changes from the start, and the change counting and chord matching it rests on. */
@RunWith(RobolectricTestRunner::class)
class ChordChangesTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val g = ChordId(7, ChordQuality.MAJOR)
    private val c = ChordId(0, ChordQuality.MAJOR)
    private val d = ChordId(2, ChordQuality.MAJOR)

    @Before fun setUp() { Drive.rule = rule; StandIns.install() }

    @Test fun aProgressionInAKeyIsCountedChangeByChangeWhileTheMinuteRuns() {
        Prefs(Drive.app).onboarded = true
        val wav = Signals.chords("chords-G-C-D", listOf(Signals.G, Signals.C, Signals.D), 1.2, 70.0)
        Drive.launch(); Drive.tap("Practice"); Drive.tap("Chord Changes"); Drive.grantMic()
        Drive.tap("I – IV – V")
        assertTrue(Drive.shows("I – IV – V in G major"))
        Drive.tap("Start the 1-minute test")
        assertTrue(Drive.shows("Get ready: G – C – D"))
        // G from 0 s, then C, D, G… every 1.2 s; the minute starts after the 3 s countdown, on the D.
        StandInAudio.hear(wav)
        Drive.pass(11_000)
        val text = Drive.screenText()
        val count = text[text.indexOf("clean changes") - 1].toInt()
        val elapsed = 60 - text.first { it.endsWith(" s left") }.substringBefore(" ").toInt()
        // Counting starts on the G at 3.6 s, then one change each 1.2 s: never more than that.
        assertTrue(text.toString(), count >= 4 && count <= elapsed / 1.2 + 1)
        Drive.back()
    }

    @Test fun onlyTheNextChordOfTheLoopHeldTwoFramesCounts() {
        val s = SequenceCounter(listOf(g, c, d))
        // Nothing starts until the first chord is held.
        s.onFrame(c, 0); s.onFrame(c, 100)
        assertFalse(s.started)
        s.onFrame(g, 200); s.onFrame(g, 300)
        assertEquals(c, s.expected)
        // A wrong chord is ignored, a one-frame C is not held, a null frame breaks the hold.
        s.onFrame(d, 400); s.onFrame(d, 500)
        s.onFrame(c, 600); s.onFrame(null, 700); s.onFrame(c, 800)
        assertEquals(0, s.changes)
        assertTrue(s.onFrame(c, 900))
        // D within 300 ms of that change moves the loop on but is not counted; G after it is.
        s.onFrame(d, 1000); assertFalse(s.onFrame(d, 1100))
        assertEquals(g, s.expected)
        s.onFrame(g, 1300); assertTrue(s.onFrame(g, 1400))
        assertEquals(2, s.changes)

        val free = ChangeCounter()
        // The first chord is no change; a one-frame misread is not either; a held new chord is.
        free.onFrame(g, 0); free.onFrame(g, 100)
        free.onFrame(c, 200); free.onFrame(g, 300)
        assertEquals(0, free.changes)
        free.onFrame(d, 400); assertTrue(free.onFrame(d, 500))
        free.onFrame(g, 600); assertFalse(free.onFrame(g, 700))
        assertEquals(g, free.confirmed)
        assertEquals(1, free.changes)
    }

    @Test fun aStrummedChordMatchesItsTargetAndNothingElseDoes() {
        val an = ChromaAnalyzer()
        fun heard(v: List<Int>) = an.analyze(Signals.chord(v, an.size), 48_000).chroma
        assertEquals(g, ChordMatcher.matchTarget(heard(Signals.G), listOf(g, c)))
        assertEquals(c, ChordMatcher.matchTarget(heard(Signals.C), listOf(g, c)))
        assertEquals(d, ChordMatcher.matchTarget(heard(Signals.D), listOf(g, c, d)))
        // A minor is heard best as itself, so neither G nor C is accepted for it.
        assertNull(ChordMatcher.matchTarget(heard(Signals.AM), listOf(g, c)))
        assertNull(ChordMatcher.matchTarget(DoubleArray(12), listOf(g, c)))
    }
}
