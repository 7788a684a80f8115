/*
 * Tests song import, the player, A-B loops, follow mode and the audio analyser by driving the real
 * app through Drive. Each test starts from setUp, and the UI tests then move through openSongs,
 * import and openPlayer: Me tab, the songs list, then the import picker, which Drive.pick answers.
 * Two tests call FollowSession, SongSynth and AudioAnalyzer directly instead. Assertions read the
 * screen's text through Drive.shows.
 */
package com.welneria.guitarnoodle

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.recorder.WavFile
import com.welneria.guitarnoodle.songs.AlphaTex
import com.welneria.guitarnoodle.songs.AudioAnalyzer
import com.welneria.guitarnoodle.songs.DrumStyle
import com.welneria.guitarnoodle.songs.FollowSession
import com.welneria.guitarnoodle.songs.Jammer
import com.welneria.guitarnoodle.songs.MusicXml
import com.welneria.guitarnoodle.songs.PcmOutput
import com.welneria.guitarnoodle.songs.PcmPlayer
import com.welneria.guitarnoodle.songs.SongSynth
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandInAudio
import com.welneria.guitarnoodle.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h780dp")
class SongsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Drive.rule must be set before any Drive call. Setting onboarded lets launch land on the tabs
     * rather than onboarding.
     */
    @Before fun setUp() { Drive.rule = rule; StandIns.install(); Prefs(Drive.app).onboarded = true }

    private fun openSongs() { Drive.launch(); Drive.tapTag("tab:Me"); Drive.tapTag("me:songs") }

    private fun import(name: String, bytes: ByteArray) {
        // The tap must come first: pick answers the last picker the activity started. The 2500 ms
        // wait lets the import finish before anything is asserted.
        Drive.tapTag("import_song"); Drive.pick(SongFiles.file(name, bytes)); Drive.pass(2500)
    }

    private fun assertShows(vararg texts: String) = texts.forEach {
        // On failure the message lists the whole screen's text.
        assertTrue("not on screen: $it\n" + Drive.screenText(), Drive.shows(it))
    }

    /** Opens the pop tune from a .gp5 import in the player. */
    private fun openPlayer() {
        openSongs(); import("pop.gp5", SongFiles.gp(5, "Pop riff", SongFiles.POP))
        // After the import it goes back and reopens the list, then waits 1000 ms for the player to
        // open.
        Drive.back(); Drive.tapTag("me:songs"); Drive.tap("Pop riff"); Drive.pass(1000)
    }

    @Test fun importsGuitarProAndMusicXml() {
        openSongs()
        // Imports .gp3, .gp4 and .gp5 files, each under its own title.
        for (v in 3..5) import("riff.gp$v", SongFiles.gp(v, "Riff v$v", SongFiles.POP))
        import("tune.musicxml", SongFiles.tune("Xml tune").toByteArray())
        import("tune.mxl", SongFiles.mxl(SongFiles.tune("Zipped tune")))
        assertShows("Your songs", "Riff v3", "Riff v4", "Riff v5", "Xml tune", "Zipped tune")
    }

    @Test fun playerDrivesTheTab() {
        openPlayer()
        // A node tagged tabrow0 shows that the tab was drawn.
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasTestTag("tabrow0")).fetchSemanticsNodes().isNotEmpty())
        assertShows("Key: C major", "Chord loop: I  V  vi  IV", "To solo over it: C major pentatonic", "C  D  E  G  A")
        Drive.tap("Click off"); Drive.tap("Play"); Drive.pass(400)
        assertShows("Count-in...", "Click on")
        // At 120 BPM the count-in ends at 2.0 s and bar 1 runs to 4.0 s. So 400 + 2400 = 2800 ms
        // lands in bar 1.
        Drive.pass(2400); assertShows("Bar 1 of 9")
        Drive.tap("Pause"); assertShows("Stopped at bar 1 of 9")
        // 50% of 120 BPM gives 60. Turning the count-in off means the next Play starts straight on
        // the bars.
        Drive.tap("Count-in on"); Drive.tap("50%"); assertShows("60 BPM  (50%)", "Count-in off")
        // Each + adds 5%, and 55% of 120 is 66.
        Drive.tap("+"); assertShows("66 BPM  (55%)")
        // Two taps on bars in different rows set an A-B loop over them.
        Drive.tapTag("tabrow0"); Drive.tapTag("tabrow1"); assertShows("Looping bars 1-3")
        Drive.tap("Play"); Drive.pass(500); assertShows("Bar 1 of 9")
        // Chorus jumps to bar 5 and clears the loop.
        Drive.tap("Pause"); Drive.tap("Chorus"); assertShows("Stopped at bar 5 of 9", "Tap a bar to loop it")
    }

    @Test fun anImportedSongIsDeletedOnTheSecondTap() {
        openSongs(); import("pop.gp5", SongFiles.gp(5, "Pop riff", SongFiles.POP))
        val tag = Drive.tagged("delete:")!!
        Drive.tapTag(tag); assertShows("Tap again to delete this song for good")
        Drive.tapTag(tag); Drive.pass(500)
        assertFalse(Drive.shows("Your songs"))
        assertNull(Drive.tagged("song:imp-"))
        // Deleting also empties the app's songs folder.
        assertEquals(0, File(Drive.app.filesDir, "songs").list()!!.size)
    }

    @Test fun aLoopRepeatsItsBarsOnlyAfterOneCountIn() {
        // Keeps what the song player hands to the speaker.
        var handed: IntArray? = null
        var looped = false
        // Set before openPlayer, so whatever the player builds plays into this object instead of a
        // speaker.
        PcmOutput.factory = {
            object : PcmPlayer {
                override fun play(pcm: ShortArray, sampleRate: Int, loop: Boolean, loopStart: Int, loopEnd: Int) {
                    handed = intArrayOf(pcm.size, sampleRate, loopStart, loopEnd); looped = loop
                }
                override fun stop() {}
            }
        }
        openPlayer()
        Drive.tapTag("tabrow0"); Drive.tapTag("tabrow1"); assertShows("Looping bars 1-3")
        Drive.tap("Play")
        // The four values come out in the order they were packed: sample count, rate, loop start,
        // loop end.
        val (size, rate, start, end) = handed!!
        // At 120 BPM: a 4-beat count-in (2 s) once, then bars 1-3 (6 s) over and over; the tail never.
        assertTrue(looped)
        assertEquals(2 * rate, start)
        assertEquals(6 * rate, end - start)
        // The samples after the loop end are in the buffer but are never replayed.
        assertTrue(end < size)
    }

    @Test fun followWaitsForTheRightPitch() {
        openPlayer()
        Drive.tap("Follow mode"); Drive.grantMic()
        assertShows("Waiting for you: note 1 of 36", "C3")
        StandInAudio.hear(Drive.toneWav(196.0, 2.0)); Drive.pass(1200)   // G3: wrong note
        assertShows("Waiting for you: note 1 of 36")
        StandInAudio.hear(Drive.toneWav(130.81, 2.0)); Drive.pass(1200)  // C3
        assertShows("Waiting for you: note 2 of 36", "E3")
    }

    @Test fun followScoresOnlyTheWrongNoteWhenRightNotesRingOn() {
        // Three notes with durations 1, 1 and 2: G3, B3 and D4.
        val xml = SongFiles.score(SongFiles.note("G", 3, 1) + SongFiles.note("B", 3, 1) + SongFiles.note("D", 4, 2))
        val follow = FollowSession(MusicXml.parse(xml.toByteArray(), "x").song)
        var start = 0L
        // Each note sounds for [ms] in 50 ms frames, then a silence; a plucked note rings 1.5 s.
        fun play(hz: Double, ms: Long) {
            // Readings come every 50 ms up to ms − 50, followed by one silent reading at ms. Each
            // note starts 2000 ms after the last.
            for (t in 0 until ms step 50) follow.onReading(hz, start + t)
            follow.onReading(0.0, start + ms)
            start += 2000
        }
        play(220.0, 400)                                      // A3: the one wrong note
        for (hz in listOf(196.0, 246.94, 293.66)) play(hz, 1500)  // G3, B3, D4, each ringing past the rearm
        assertTrue(follow.finished)
        assertEquals(1, follow.wrongNotes)
        // Two clean notes out of three is 66.67%, reported as 66 with the fraction dropped.
        assertEquals(66, follow.cleanPercent)
    }

    @Test fun wavImportReachesTheAnalyser() {
        // A strummed band track in C, rendered by the app's own synth, as the recording.
        val song = Jammer.build(0, false, Jammer.PROGRESSIONS.first(), Jammer.Style.STRUM, 120, repeats = 3)
        val pcm = SongSynth(22_050).render(song, drums = DrumStyle.ROCK).pcm
        // Each 16-bit sample is divided by 32768 to scale it into −1..1. The !! fails the test if
        // analysis returns null.
        val analysis = AudioAnalyzer.analyze(FloatArray(pcm.size) { pcm[it] / 32768f }, 22_050)!!
        // The chart the analyser writes goes on through the AlphaTex reader, whose message shows.
        val expected = runCatching { AlphaTex.parse(AudioAnalyzer.toAlphaTex(analysis, "band"), "x") }.exceptionOrNull()!!.message!!
        // The extra 4000 ms, on top of import's own wait, leaves time for the analysis.
        openSongs(); import("band.wav", WavFile.encode(pcm, 22_050)); Drive.pass(4000)
        assertShows("That song couldn't be imported: $expected")
        // Picked chords over ballad drums: the tempo is read as played.
        val picked = SongSynth(22_050).render(Jammer.build(0, false, Jammer.PROGRESSIONS.first(), Jammer.Style.ARPEGGIO, 108, repeats = 3), drums = DrumStyle.BALLAD).pcm
        // The tempo of 108 BPM passed to Jammer.build must come back out of the analysis.
        assertEquals(108, AudioAnalyzer.analyze(FloatArray(picked.size) { picked[it] / 32768f }, 22_050)!!.bpm)
    }
}
