package com.welneria.guitarnoodle

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.OnsetTracker
import com.welneria.guitarnoodle.engines.TempoLadder
import com.welneria.guitarnoodle.engines.TimingResult
import com.welneria.guitarnoodle.start.Drive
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

/** Strum Trainer from the start, and the tempo ladder, clean-round and onset rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class StrumTrainerTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() { Drive.rule = rule; StandIns.install() }

    @Test fun folkStrumsHeardLateByThePhonesDelayGradeCleanAndStepTheTempoUp() {
        Prefs(Drive.app).apply { onboarded = true; latencyMs = 60f }
        // The folk pattern for 4 bars at 80 BPM after the count-in, 60 ms late (the measured delay).
        val beats = (0 until 4).flatMap { bar -> listOf(0.0, 1.0, 1.5, 2.5, 3.0, 3.5).map { 3.0 + bar * 4 + it } }
        val wav = Signals.strums("strums-folk-80", 80, beats, lateMs = 60)
        Drive.launch(); Drive.tap("Practice"); Drive.tap("Strum Trainer"); Drive.grantMic()
        Drive.tap("Folk: D D U U D U")
        // A tempo set by hand: 60 up to 80, where the ladder then goes on from.
        repeat(4) { rule.onNode(hasText("+") and hasClickAction()).performClick() }
        assertTrue(Drive.shows("80 BPM"))
        Drive.tapTag("strum_start")
        assertTrue(Drive.shows("Running…"))
        // The player comes in on the second click of the count-in.
        Signals.hearFromBeat(1, wav)
        Signals.passUntil("Landed", 25_000)
        val seen = Drive.screenText().toString()
        assertTrue(seen, Drive.shows("Landed 24 of 24 strums"))
        assertTrue(seen, Drive.shows("✓ Clean round") && Drive.shows("Even and steady"))
        assertTrue(Drive.shows("Next round: 85 BPM.") && Drive.shows("Another round at 85 BPM"))
        assertTrue(Drive.shows("Fastest clean round today: 80 BPM"))
        assertEquals(85, Prefs(Drive.app).strumBpm)
    }

    @Test fun tempoLadderClimbsOnCleanRoundsAndEasesAfterTwoMissesInARow() {
        val l = TempoLadder(198)
        assertNull(l.bestClean)
        assertEquals(200, l.record(true))
        assertEquals(200, l.record(true))
        assertEquals(200, l.bestClean)
        // One miss keeps the tempo; a second in a row steps down; the count starts over after it.
        assertEquals(200, l.record(false))
        assertEquals(195, l.record(false))
        assertEquals(195, l.record(false))
        assertEquals(200, l.record(true))
        assertEquals(200, l.record(false))
        assertEquals(40, TempoLadder(20).bpm)
        assertEquals(40, TempoLadder(40).apply { record(false); record(false) }.bpm)
    }

    @Test fun aCleanRoundNeedsMostBeatsCloseWithAtMostOneExtra() {
        assertTrue(TimingResult(20, 17, List(17) { if (it % 2 == 0) 70 else -70 }, 1).clean)
        assertFalse(TimingResult(20, 16, List(16) { 0 }, 0).clean)     // 80% of the beats
        assertFalse(TimingResult(20, 20, List(20) { 71 }, 0).clean)    // too far off on average
        assertFalse(TimingResult(20, 20, List(20) { 0 }, 2).clean)     // two extra strums
        assertFalse(TimingResult(0, 0, emptyList(), 0).clean)
    }

    @Test fun onsetTrackerFindsEachAttackOnceAboveTheFloor() {
        val t = OnsetTracker()
        val floor = -60.0
        // Quiet, then a strum that rings: one onset at the attack, none while it sustains.
        val heard = (0L..600L step 10).filter { t.feed(it, if (it < 200) -75.0 else -30.0, floor) }
        assertEquals(listOf(200L), heard)
        // A re-strum after a dip counts again; one within the 120 ms refractory gap does not.
        assertFalse(t.feed(610, -60.0, floor))
        assertTrue(t.feed(620, -30.0, floor))
        assertFalse(t.feed(630, -60.0, floor))
        assertFalse(t.feed(700, -30.0, floor))
        // A sharp rise that stays under floor + 12 dB is noise, not a strum.
        val quiet = OnsetTracker()
        quiet.feed(0, -80.0, floor)
        assertFalse(quiet.feed(10, -50.0, floor))
    }
}
