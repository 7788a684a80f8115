/*
 * Drives four microphone drills from the Practice tab. Each screen exposes its target note as the
 * last part of a test tag. The test reads that note, plays the pitch into StandInAudio as a tone,
 * and lets time pass so the screen can react. Misses in Fretboard Finder feed Mistake Gym, which
 * keeps a note until it is answered right twice in a row. One test moves AppClock.source ahead to
 * reach the hint, and tearDown resets the clock.
 */
package com.welneria.guitarnoodle

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandInAudio
import com.welneria.guitarnoodle.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The four note drills, driven from the start: Fretboard Finder, Sight-Reading, Mistake Gym, Boss Battle. */
@RunWith(RobolectricTestRunner::class)
class NoteDrillsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() {
        Drive.rule = rule
        StandIns.install()
        Prefs(Drive.app).onboarded = true
    }

    @After fun tearDown() { AppClock.reset() }

    private fun open(title: String) {
        Drive.launch(); Drive.tap("Practice"); Drive.tap(title); Drive.grantMic()
    }

    /** The MIDI note a screen asks for: the last part of its question's tag. */
    private fun asked(tagPrefix: String) = Drive.tagged(tagPrefix)!!.substringAfterLast(':').toInt()

    /** Plays [midi] into the microphone for a moment, then silence. */
    private fun play(midi: Int) {
        // The tone outlasts the 1.2 s waited, then hear(null) silences the mic so the note can't
        // carry into the next question.
        StandInAudio.hear(Drive.toneWav(Notes.midiToHz(midi), 1.5)); Drive.pass(1200); StandInAudio.hear(null)
    }

    @Test fun fretboardFinderAcceptsTheAskedPitchAndHintsAfter20s() {
        open("Fretboard Finder")
        assertTrue(Drive.shows("string"))
        // The target is read from the tag each time, since each question picks its own note.
        play(asked("fret-target:"))
        assertTrue(Drive.shows("✓ Yes!"))
        Drive.tap("Next note")
        // A new note starts without a hint.
        assertFalse(Drive.shows("Hint:"))
        // 21 s later by the app's clock, with nothing played.
        AppClock.source = { System.currentTimeMillis() + 21_000 }
        // A short pass lets the screen see the jumped clock.
        Drive.pass(300)
        assertTrue(Drive.shows("Hint: it's at fret"))
    }

    @Test fun sightReadingShowsStaffOrTabAndAcceptsThePlayedPitch() {
        open("Sight-Reading")
        assertNotNull(Drive.tagged("staff:"))
        // The screen opens on the staff, and its tag carries STAFF; the Tab button switches to
        // TAB.
        play(asked("sr_target:STAFF:"))
        assertTrue(Drive.shows("✓ Yes!"))
        Drive.tap("Tab")
        assertNotNull(Drive.tagged("tabstrip:"))
        play(asked("sr_target:TAB:"))
        // One right answer in each mode gives two right in the session.
        assertTrue(Drive.shows("✓ Yes!") && Drive.shows("2/2 right"))
    }

    @Test fun aMissShowsInMistakeGymAndTwoRightInARowClearIt() {
        open("Fretboard Finder")
        val midi = asked("fret-target:")
        // Skipping records a miss for this note.
        Drive.tap("Skip, show me")
        Drive.back()
        Drive.tap("Mistake Gym")
        assertTrue(Drive.shows("Note 1 of 1") && Drive.shows("missed this one 1 time."))
        // Skipping again in Mistake Gym counts a second miss.
        Drive.tap("Skip, show me")
        Drive.tap("Finish"); Drive.tap("Check again")
        play(midi)
        assertTrue(Drive.shows("✓ Got it."))
        // One right answer after two misses leaves it on the list; the second in a row clears it.
        Drive.tap("Finish"); Drive.tap("Check again")
        assertTrue(Drive.shows("missed this one 2 times"))
        play(midi)
        Drive.tap("Finish"); Drive.tap("Check again")
        assertTrue(Drive.shows("Nothing to fix right now"))
    }

    @Test fun bossBattleClearsTheLevelAtFiveRightOfSix() {
        open("Boss Battle")
        Drive.tapTag("boss_start")
        // Skipping the first question means five right answers end the run at five of six.
        Drive.tapTag("boss_skip"); Drive.tapTag("boss_next")
        repeat(5) {
            play(asked("boss_q:"))
            assertTrue(Drive.shows("✓"))
            Drive.tapTag("boss_next")
        }
        assertTrue(Drive.shows("Level 1 cleared!") && Drive.shows("5 of 6 right."))
        Drive.tapTag("boss_lobby_btn")
        // The lobby remembers the cleared level.
        assertTrue(Drive.shows("Cleared: level 1"))
    }
}
