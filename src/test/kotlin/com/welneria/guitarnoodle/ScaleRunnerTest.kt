package com.welneria.guitarnoodle

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.ExpectedNote
import com.welneria.guitarnoodle.engines.FretPos
import com.welneria.guitarnoodle.engines.PitchStreamGrader
import com.welneria.guitarnoodle.engines.ScaleBoxes
import com.welneria.guitarnoodle.engines.ScaleKind
import com.welneria.guitarnoodle.engines.TimingResult
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Scale Runner from the start, and the pitch-stream grading and scale boxes it rests on. */
@RunWith(RobolectricTestRunner::class)
class ScaleRunnerTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() { Drive.rule = rule; StandIns.install() }

    @Test fun aPlayedRunIsGradedNoteByNoteWithTheWrongNoteMarked() {
        Prefs(Drive.app).apply { onboarded = true; bpm = 100 }
        // A minor pentatonic up and down, the sixth note a semitone sharp, each note a touch early.
        val run = ScaleBoxes.upAndDown(ScaleKind.MINOR_PENT, 9).map { it.midi() }
        val wav = Signals.plucks("scale-a-minor-pent-100", 100, run.mapIndexed { i, m -> if (i == 5) m + 1 else m }, 3, 40)
        Drive.launch(); Drive.tap("Practice"); Drive.tap("Scale Runner"); Drive.grantMic()
        assertTrue(Drive.shows("A  C  D  E  G"))
        Drive.tapTag("scale_start")
        Signals.hearFromBeat(1, wav)
        Signals.passUntil("Hit ", 22_000)
        assertTrue(Drive.screenText().toString(), Drive.shows("Hit 22 of 23 notes in time") && Drive.shows("wrong note"))
        assertNotNull(Drive.tagged("scale_note5:miss"))
        assertNotNull(Drive.tagged("scale_note4:hit"))
        assertNotNull(Drive.tagged("scale_note22:hit"))
        assertNotNull(Drive.tagged("scale_next"))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theBoardMarksTheChosenRootsInAmber() {
        Prefs(Drive.app).onboarded = true
        Drive.launch(); Drive.tap("Practice"); Drive.tap("Scale Runner"); Drive.grantMic()
        Drive.tap("Major pentatonic"); rule.onNode(hasText("C") and hasClickAction()).performClick(); Drive.pass(200)
        // C major pentatonic is the A minor box, frets 5-8 on a board drawn from fret 4: C at 8 on
        // string 6 and 5 on string 3, A at 5 on string 6 and 7 on string 4.
        val board = rule.onNode(hasContentDescription("Major pentatonic from C")).apply { performScrollTo() }
            .fetchSemanticsNode().boundsInWindow
        val png = File.createTempFile("scale-board", ".png").also { Drive.shot(it) }.readBytes()
        val shot = BitmapFactory.decodeByteArray(png, 0, png.size)
        val d = Drive.app.resources.displayMetrics.density
        val fretW = maxOf((board.width - 26 * d) / 6, 36 * d)
        // Beside each dot's centre, clear of its label: amber has a high red part, teal a low one.
        fun red(string: Int, fret: Int) = Color.red(shot.getPixel(
            (board.left + 26 * d + fretW * (fret - 4 + 0.5f) - 8 * d).toInt(), (board.top + (20 + 28 * (string - 1)) * d).toInt()))
        assertTrue(red(6, 8) > 200 && red(3, 5) > 200)
        assertTrue(red(6, 5) < 100 && red(4, 7) < 100)
    }

    @Test fun aNoteCountsOnlyWhenHeldInItsWindowAndAWrongRunCountsOnce() {
        val g = PitchStreamGrader(listOf(ExpectedNote(1000, 69), ExpectedNote(2000, 72)), 440.0, 50.0, 200)
        // Two frames of A4 in its window, then an unpitched frame: not yet a hit.
        g.feed(440.0, 900); g.feed(440.0, 950); g.feed(0.0, 1000)
        assertEquals(listOf(false, false), g.hitFlags())
        // Three in a row within 40 cents: the hit is the run's start, less the latency.
        g.feed(441.0, 1010); g.feed(439.0, 1030); g.feed(440.0, 1050)
        assertEquals(1, g.pendingIndex(1500))
        // C5 played before its window opens does not count, and is no wrong note either.
        g.feed(523.25, 1500); g.feed(523.25, 1520); g.feed(523.25, 1540)
        // The A still ringing when C's window opens is no wrong note; a B-flat held 5 frames is one.
        listOf(1900L, 1920L, 1940L).forEach { g.feed(440.0, it) }
        listOf(1960L, 1980L, 2000L, 2020L, 2040L).forEach { g.feed(466.16, it) }
        g.feed(523.25, 2100); g.feed(523.25, 2120); g.feed(523.25, 2140)
        assertEquals(TimingResult(2, 2, listOf(-40, 50), 1), g.result())
        // A window that closes with too short a run leaves the note missed.
        val late = PitchStreamGrader(listOf(ExpectedNote(1000, 69)), 440.0, 0.0, 100)
        listOf(1070L, 1090L, 1110L, 1130L).forEach { late.feed(440.0, it) }
        assertEquals(TimingResult(1, 0, emptyList(), 0), late.result())
    }

    @Test fun scaleBoxesFollowTheRootAndGoUpThenDown() {
        val a = ScaleBoxes.upAndDown(ScaleKind.MINOR_PENT, 9)
        assertEquals(23, a.size)
        assertEquals(FretPos(6, 5), a.first())
        assertEquals(a.first(), a.last())
        assertEquals(FretPos(1, 8), a[11])
        // G major pentatonic is the E minor box, at the nut.
        assertEquals(listOf("G", "A", "B", "D", "E"), ScaleBoxes.noteNames(ScaleKind.MAJOR_PENT, 7))
        assertEquals(0, ScaleBoxes.ascending(ScaleKind.MAJOR_PENT, 7).minOf { it.fret })
        // The spider never uses open strings: an E root starts at fret 1.
        val spider = ScaleBoxes.upAndDown(ScaleKind.SPIDER, 4)
        assertEquals(47, spider.size)
        assertEquals(1..4, spider.minOf { it.fret }..spider.maxOf { it.fret })
        assertEquals(listOf("Bb", "Db", "Eb", "F", "Ab"), ScaleBoxes.noteNames(ScaleKind.MINOR_PENT, 10, flats = true))
    }
}
