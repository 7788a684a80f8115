/*
 * Runs the Tuner, Metronome, Calibrate and Status screens from app launch through the Drive
 * helpers. Each test picks what the microphone hears by giving StandInAudio.hear a WAV file, or
 * null for nothing. setUp hands the compose rule to Drive before any launch and marks onboarding
 * done. Each test then checks both the screen text and what Prefs or AudioEngine hold after the
 * action.
 */
package com.welneria.guitarnoodle

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.recorder.WavFile
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandInAudio
import com.welneria.guitarnoodle.stubs.StandIns
import java.io.File
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The audio tools from the start: Tuner, Metronome, Calibrate and Status, with the stand-in microphone. */
@RunWith(RobolectricTestRunner::class)
class AudioToolsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var prefs: Prefs

    @Before fun setUp() {
        Drive.rule = rule
        StandIns.install()
        StandInAudio.hear(null)
        prefs = Prefs(Drive.app)
        // Calibration is still unsaved at this point, so Home shows Mic setup until
        // calibrationSavesNoiseFloorLatencyAndTapAlong saves a result.
        prefs.onboarded = true
    }

    @Test fun tunerShowsTheNoteAndHowFarOff() {
        Drive.launch(); Drive.tap("Tools"); Drive.tap("Tuner"); Drive.grantMic()
        StandInAudio.hear(Drive.toneWav(110.0, 3.0)); Drive.pass(1200)
        assertTrue(Drive.shows("A2") && Drive.shows("110.00") && Drive.shows("In tune ✓"))
        // 20 cents over G3 reads against the standard G string.
        StandInAudio.hear(Drive.toneWav(196.0 * 2.0.pow(20 / 1200.0), 3.0)); Drive.pass(800)
        // 196 · 2^(20/1200) ≈ 198.27 Hz, which must read as G3 with the advice to loosen.
        assertTrue(Drive.shows("G3") && Drive.shows("20¢ sharp · loosen"))
        // Chromatic names any note: A#3 is no open string.
        Drive.tap("Chromatic")
        StandInAudio.hear(Drive.toneWav(233.08, 3.0)); Drive.pass(800)
        assertTrue(Drive.shows("A#3") && Drive.shows("233.08"))
        // At A4 = 432 Hz, 110 Hz is A2 about 32 cents sharp; the choice is saved.
        Drive.tap("432 Hz")
        StandInAudio.hear(Drive.toneWav(110.0, 3.0)); Drive.pass(800)
        // 1200 · log2(440/432) ≈ 31.8 cents, which the screen shows rounded to 32.
        assertTrue(Drive.shows("A4 = 432 Hz") && Drive.shows("32¢ sharp"))
        assertEquals(432.0, prefs.a4Hz, 0.0)
        // Leaving the tuner closes the microphone.
        Drive.back()
        assertFalse(AudioEngine.read().running)
    }

    @Test fun metronomeStartsRetimesAndStops() {
        Drive.launch(); Drive.tap("Tools"); Drive.tap("Metronome")
        Drive.tap("Start"); Drive.pass(700)
        assertTrue(Drive.shows("Stop") && AudioEngine.currentBeat() >= 0)
        Drive.tap("+")
        // The BPM is read as the first screen text that parses as an integer, so this relies on
        // the BPM readout coming before any other number on screen.
        assertEquals(prefs.bpm, Drive.screenText().first { it.toIntOrNull() != null }.toInt())
        Drive.tap("3")
        assertEquals(3, prefs.beatsPerBar)
        // Four taps about half a second apart set about 120 BPM.
        repeat(4) { Drive.tap("Tap"); Drive.pass(300) }
        assertTrue("bpm ${prefs.bpm}", prefs.bpm in 100..125)
        Drive.tap("Stop")
        assertTrue(Drive.shows("Start") && AudioEngine.currentBeat() == -1L)
    }

    /** 200 ms of silence, then a 20 ms 1 kHz beep every half second, as the phone's mic hears the beep test. */
    private fun beeps(): File {
        val rate = 48_000
        // Sample i lies t = i − 9600 (200 ms) into the grid and beeps while t mod 24000 (500 ms)
        // is under 960 (20 ms). So samples 9600–10559 beep, 10560 is silent and 33600 starts the
        // next beep at 700 ms, giving eight beeps in the four seconds.
        val pcm = ShortArray(rate * 4) { i ->
            val t = i - rate / 5
            if (t >= 0 && t % (rate / 2) < rate / 50) (16000 * sin(2 * PI * 1000 * i / rate)).toInt().toShort() else 0
        }
        return File.createTempFile("beeps", ".wav").apply { writeBytes(WavFile.encode(pcm, rate)); deleteOnExit() }
    }

    @Test fun calibrationSavesNoiseFloorLatencyAndTapAlong() {
        Drive.launch()
        assertTrue(Drive.shows("Mic setup"))
        Drive.tap("Tools"); Drive.tap("Calibrate"); Drive.grantMic()
        // A quiet hum at about -49 dBFS stands for the room.
        StandInAudio.hear(Drive.toneWav(60.0, 6.0, amp = 0.005))
        Drive.tap("Measure"); Drive.pass(3800)
        // A sine of peak 0.005 has an RMS of 0.005/√2 ≈ 0.0035, and 20·log10 of that is about −49
        // dB, which both the screen and the saved noise floor must match.
        assertTrue(Drive.shows("Noise floor: -49 dB ✓"))
        assertTrue(prefs.calibrated && prefs.noiseFloorDb in -50.0..-48.0)
        StandInAudio.hear(beeps()); Drive.tap("Run beep test"); Drive.pass(800)
        assertTrue(Drive.shows("Round trip:"))
        assertTrue("latency ${prefs.latencyMs}", prefs.latencyMs in 100f..200f && !prefs.latencyRough)
        StandInAudio.hear(null); Drive.tap("Run again"); Drive.pass(6500)
        assertTrue(Drive.shows("The mic didn't hear enough test beeps."))
        // Tap along: 12 taps on the 80 BPM grid, each about 200 ms after its click.
        Drive.tapTag("tap_start")
        val t0 = AppClock.now()
        for (k in 0 until 12) {
            // Waits until tap k's target, t0 + 100 + 750k ms, where 750 ms is one beat at 80 BPM;
            // coerceAtLeast(0) taps at once if that time has already passed.
            Drive.pass((t0 + 100 + k * 750L - AppClock.now()).coerceAtLeast(0))
            Drive.tapTag("tap_pad")
        }
        Drive.pass(300)
        assertTrue(Drive.screenText().toString(), Drive.shows("About ") && Drive.shows("taps within"))
        Drive.tapTag("tap_save")
        // The tap-along result is saved as rough, unlike the beep test's result, which left
        // latencyRough false.
        assertTrue("tap ${prefs.latencyMs}", prefs.latencyRough && prefs.latencyMs in 100f..300f)
        Drive.back(); Drive.tap("Home")
        assertFalse(Drive.shows("Mic setup"))
    }

    @Test fun statusRunsEveryCheckCopiesAndLeadsToRecovery() {
        Drive.launch(); Drive.grantMic()
        StandInAudio.hear(Drive.toneWav(220.0, 5.0))
        Drive.tap("Me"); Drive.tap("Status"); Drive.pass(1500)
        listOf("Microphone permission", "Audio input", "Latency", "Room noise", "Lesson content", "Songs",
            "Database", "Laptop companion", "Storage").forEach { assertTrue(it, Drive.shows(it)) }
        // −9 dB is the same level the engine tests read for a half-scale sine.
        assertTrue(Drive.shows("mic level -9 dB") && Drive.shows("Not measured yet"))
        Drive.tap("Copy diagnostics")
        val clip = (Drive.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(Drive.shows("Copied ✓") && "[Ok] Audio input" in clip.getItemAt(0).text)
        Drive.tapCrash("Test crash recovery")
        // The recovery message is only checked after a relaunch, so the crash must be remembered
        // across the restart.
        Drive.relaunch()
        assertTrue(Drive.shows("Oops, a hiccup"))
    }
}
