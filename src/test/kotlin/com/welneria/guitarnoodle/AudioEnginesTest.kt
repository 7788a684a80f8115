package com.welneria.guitarnoodle

import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.engines.BeatClock
import com.welneria.guitarnoodle.engines.TapLatency
import com.welneria.guitarnoodle.engines.TapTempo
import com.welneria.guitarnoodle.engines.TimingGrader
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandInAudio
import com.welneria.guitarnoodle.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the tuner, metronome and calibration rest on: reading the input, beat grid, taps, timing. */
@RunWith(RobolectricTestRunner::class)
class AudioEnginesTest {
    @Before fun setUp() { StandIns.install() }
    @After fun tearDown() { AudioEngine.stopInput(); AppClock.reset() }

    @Test fun readGivesPitchLevelAndFlagsOfTheInput() {
        var now = 1_000_000L
        AppClock.source = { now }
        StandIns.install()
        AudioEngine.setNoiseFloorDb(-120.0)
        // Open strings and the top of the neck, each within 3 cents; level of a half-scale sine.
        for (hz in listOf(82.41, 146.83, 329.63, 659.26, 987.77)) {
            StandInAudio.hear(Drive.toneWav(hz, 1.0)); now += 300
            assertFalse(AudioEngine.read().running)
            assertNull(AudioEngine.startInput())
            val r = AudioEngine.read()
            assertEquals("$hz", 0.0, Notes.centsBetween(r.hz, hz), 3.0)
            assertEquals(-9.0, r.levelDb, 0.5)
            assertTrue(r.running && r.clarity > 0.9)
            now += 20
            assertTrue(AudioEngine.read().agreed)
            AudioEngine.stopInput()
        }
        AudioEngine.startInput(); now += 200
        // Under the noise floor there is no pitch, but the level still shows.
        AudioEngine.setNoiseFloorDb(-6.0); now += 20
        AudioEngine.read().let { assertFalse(it.hasPitch); assertEquals(-9.0, it.levelDb, 0.5) }
        // Chord Changes reads 8192 recent samples: there once input has run long enough.
        assertTrue(AudioEngine.readRecent(FloatArray(8192)))
        // After the sound ends the input hears silence.
        now += 2_000
        AudioEngine.read().let { assertFalse(it.hasPitch); assertEquals(-120.0, it.levelDb, 0.0) }
    }

    @Test fun beatClockAnchorsOnTheGridAfterThreeBeats() {
        val c = BeatClock(120.0)
        c.poll(0, -1)
        c.poll(100, 0)               // first locator: recorded, not sampled
        c.poll(600, 1)
        c.poll(700, 1)               // same beat again: ignored
        assertFalse(c.ready)
        assertNull(c.timeOfBeat(0.0))
        c.poll(1110, 2)
        assertTrue(c.ready)
        assertEquals(1L, c.firstTrustedBeat)
        // Mean offset of 600 and 1110 - 500 is 605; beats follow every 500 ms from there.
        assertEquals(605L, c.timeOfBeat(0.0))
        assertEquals(1855L, c.timeOfBeat(2.5))
    }

    @Test fun tapLatencyNeedsEnoughSteadyTaps() {
        val clicks = (0 until 12).map { it * 750L }
        val ok = TapLatency.estimate(clicks, clicks.map { it + 180 + (it / 750 % 3) * 10 })
        assertEquals(TapLatency.Result.Ok(190, 10, 12), ok)
        assertEquals(190f, TapLatency.toLatencyMs(ok as TapLatency.Result.Ok), 0f)
        // Taps far from any click don't count; seven matched taps are too few.
        assertEquals(TapLatency.Result.TooFew(7), TapLatency.estimate(clicks, clicks.take(7).map { it + 100 } + listOf(20_000L)))
        assertEquals(TapLatency.Result.TooFew(0), TapLatency.estimate(emptyList(), clicks))
        val uneven = TapLatency.estimate(clicks, clicks.mapIndexed { i, c -> c + if (i % 2 == 0) 0 else 300 })
        assertTrue(uneven is TapLatency.Result.TooUneven)
        assertEquals(300f, TapLatency.toLatencyMs(TapLatency.Result.Ok(340, 5, 9)), 0f)
    }

    @Test fun tapTempoAveragesAndStartsOverAfterAGap() {
        val t = TapTempo()
        assertNull(t.tap(0))
        assertEquals(120, t.tap(500))
        assertEquals(120, t.tap(1000))
        assertNull(t.tap(4000))      // a gap over 2 s starts a new series
        assertEquals(60, t.tap(5000))
        assertEquals(250, TapTempo().run { tap(0); tap(100)!! })
    }

    @Test fun timingGraderMatchesOnsetsWithinTheWindowAfterLatency() {
        assertEquals(125L, TimingGrader.windowFor(120.0))
        assertEquals(140L, TimingGrader.windowFor(60.0))
        assertEquals(60L, TimingGrader.windowFor(300.0))
        // Onsets heard 100 ms late (latency) land on 0 ms (+10) and 500 ms (-20); 2000 is extra.
        val r = TimingGrader.grade(listOf(0L, 500L, 1000L), listOf(110L, 580L, 2000L), 100.0, 125L)
        assertEquals(listOf(10, -20), r.errorsMs)
        assertEquals(1, r.extras)
        assertEquals(3, r.total)
    }
}
