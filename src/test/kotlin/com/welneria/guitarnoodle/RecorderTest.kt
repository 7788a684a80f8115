package com.welneria.guitarnoodle

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.recorder.RecorderSession
import com.welneria.guitarnoodle.recorder.RecordingSource
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandInAudio
import com.welneria.guitarnoodle.stubs.StandInCompanion
import com.welneria.guitarnoodle.stubs.StandIns
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The recorder driven from MainActivity (takes, then-and-now, delete, laptop stems and tab), and RecorderSession's rules. */
@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    @get:Rule val rule = createEmptyComposeRule()
    @Before fun setUp() { Drive.rule = rule; StandIns.install() }
    @After fun tearDown() { AppClock.reset() }

    private fun openRecorder(paired: Boolean = false) {
        val prefs = Prefs(Drive.app)
        prefs.onboarded = true
        if (paired) { prefs.companionUrl = StandInCompanion.url; prefs.companionToken = StandInCompanion.token }
        Drive.launch(); Drive.tapTag("tab:Me"); Drive.tapTag("me:recorder"); Drive.grantMic()
    }

    /** Records [ms] of a tone at [hz] (0 = silence) through the stand-in microphone. */
    private fun record(hz: Double, ms: Long) {
        StandInAudio.hear(if (hz > 0) Drive.toneWav(hz, ms / 1000.0 + 1) else null)
        Drive.tapTag("rec_toggle"); Drive.pass(ms); Drive.tapTag("rec_toggle"); Drive.pass(600)
    }

    @Test fun recordListPlayCompareAndDelete() {
        openRecorder()
        assertTrue(Drive.shows("No takes yet"))
        StandInAudio.hear(Drive.toneWav(220.0, 4.0))
        Drive.tapTag("rec_toggle"); Drive.pass(2300)
        assertTrue(Drive.shows("Stop and save  0:02")); assertTrue(Drive.shows("Recording"))
        Drive.tapTag("rec_toggle"); Drive.pass(600)
        assertTrue(Drive.shows("Saved: 0:02")); assertTrue(Drive.shows("Take 1"))
        Drive.tapTag("play:1"); Drive.pass(300)
        assertTrue(Drive.shows("■"))
        // A week later the first and the latest take sit side by side.
        val later = 8 * 86_400_000L
        AppClock.source = { System.currentTimeMillis() + later }
        record(330.0, 1500)
        assertTrue(Drive.shows("Your takes (2)")); assertTrue(Drive.shows("Your first take was 8 days ago"))
        Drive.tapTag("rec_play_first"); Drive.pass(300); assertTrue(Drive.shows("■"))
        Drive.tapTag("delete:2")
        assertTrue(Drive.shows("Tap again to delete this take for good")); assertTrue(Drive.shows("Your takes (2)"))
        Drive.tapTag("delete:2")
        assertTrue(Drive.shows("Your takes (1)")); assertFalse(Drive.shows("Then and now"))
    }

    @Test fun silentAndShortTakesAreNotKept() {
        openRecorder()
        record(0.0, 1500)
        assertTrue(Drive.shows("That take was silent"))
        record(220.0, 500)
        assertTrue(Drive.shows("Too short to keep"))
        assertTrue(Drive.shows("No takes yet"))
    }

    @Test fun laptopSplitsATakeIntoStems() {
        openRecorder(paired = true)
        record(110.0, 1500)
        // Each stem is decoded and written off the main thread, on the compute dispatcher.
        var hops = 0
        AppDispatchers.compute = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) { hops++; Dispatchers.Default.dispatch(context, block) }
        }
        Drive.tapTag("stems:1"); Drive.pass(3000)
        AppDispatchers.compute = Dispatchers.Default
        assertTrue(Drive.shows("Saved 4 stems as new takes")); assertTrue(Drive.shows("Your takes (5)"))
        assertTrue(hops >= 8)
    }

    @Test fun laptopTurnsATakeIntoATab() {
        openRecorder(paired = true)
        record(196.0, 1500)
        Drive.tapTag("tab:1"); Drive.pass(3000)
        // The laptop's notes reach the AlphaTex step, which stops on its hidden strings.
        assertFalse(Drive.shows("Listening on the laptop"))
        assertTrue(Drive.screenText().toString(), Drive.shows("The tab couldn't be saved"))
    }

    /** A source handing out fixed chunks, then nothing more (or an end after [endAfter] chunks). */
    private class Chunks(val chunk: ShortArray, val endAfter: Int = Int.MAX_VALUE) : RecordingSource {
        override val sampleRate = 8_000
        var reads = 0
        var stops = 0
        override fun start(): AppError? = null
        override fun stop() { stops++ }
        override fun read(): ShortArray? = when {
            reads >= endAfter -> null
            else -> chunk.also { reads++ }
        }
    }

    @Test fun sessionKeepsOnlyASecondOrMoreOfSoundAndStopsAtTenMinutes() {
        // Under a second: nothing to keep, though it isn't silent.
        val short = RecorderSession(Chunks(ShortArray(4_000) { 3_000 }, endAfter = 1))
        assertFalse(short.pump()); assertNull(short.result()); assertFalse(short.silent)
        // Quiet below the meter's floor is silent; the level reads from the last chunk.
        val quiet = RecorderSession(Chunks(ShortArray(8_000) { 20 }, endAfter = 2))
        assertFalse(quiet.pump()); assertTrue(quiet.silent); assertEquals(16_000, quiet.result()!!.size)
        assertEquals(2.0, quiet.seconds, 1e-9); assertTrue(quiet.levelDb < -60)
        // An endless source is cut at ten minutes, and stop() stops the source only once.
        val src = Chunks(ShortArray(8_000) { 16_384 })
        val long = RecorderSession(src)
        assertFalse(long.pump()); assertTrue(long.hitLimit); assertEquals(600.0, long.seconds, 1e-9)
        assertEquals(-6.0, long.levelDb, 0.1)
        long.stop(); assertEquals(1, src.stops); assertFalse(long.pump())
    }
}
