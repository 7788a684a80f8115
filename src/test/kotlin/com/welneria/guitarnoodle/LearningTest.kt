/*
 * Covers the learning-songs list end to end through the UI, then the parts behind it. Those parts
 * are ChordFinder searching pages for chords, ChordText parsing chord strings, ChordTranspose, and
 * ChordFinding ranking page links. The UI tests go through Drive, which launches the app, types
 * into and taps fields by text or test tag, and advances time with pass. Before each test, setUp
 * calls StandIns.install and marks onboarding as done. The finder tests build ChordFinder directly
 * over StandInPages with a pause that does nothing, so no real waiting happens.
 */
package com.welneria.guitarnoodle

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.learning.ChordFinder
import com.welneria.guitarnoodle.learning.ChordFinding
import com.welneria.guitarnoodle.learning.ChordText
import com.welneria.guitarnoodle.learning.ChordTranspose
import com.welneria.guitarnoodle.learning.FinderErrors
import com.welneria.guitarnoodle.learning.FindState
import com.welneria.guitarnoodle.learning.PageLink
import com.welneria.guitarnoodle.learning.SharedLinks
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandInPages
import com.welneria.guitarnoodle.stubs.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearningTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() { Drive.rule = rule; StandIns.install(); Prefs(Drive.app).onboarded = true }

    private fun openList() { Drive.launch(); Drive.tapTag("tab:Me"); Drive.tap("Learning songs") }

    @Test fun newSongIsSavedReopenedEditedTransposedAndDeleted() {
        openList()
        assertTrue(Drive.shows("Hotel California"))   // the starter songs App() seeds
        Drive.tapTag("learning_new")
        Drive.type("ls_title", "Practice Song")
        Drive.type("ls_chords", "G D Em C")
        Drive.tapTag("ls_save")
        // Saving works out a key from the chords: G D Em C reads as G major, and Em is shown as
        // degree vi.
        assertTrue(Drive.shows("Key: G major"))
        assertTrue(Drive.shows("Em vi"))
        Drive.back()
        Drive.tap("Practice Song")
        Drive.type("ls_artist", "The Stand-Ins")
        Drive.tapTag("ls_save")
        // Transposing up one semitone spells with flats: G D Em C becomes Ab Eb Fm Db.
        Drive.tap("+1")
        assertTrue(Drive.screenText().toString(), Drive.shows("Ab  Eb  Fm  Db"))
        Drive.back()
        assertTrue(Drive.shows("The Stand-Ins"))
        Drive.tap("Practice Song")
        // Deleting takes two taps on the same tag before the song leaves the list.
        Drive.tapTag("ls_delete")
        Drive.tapTag("ls_delete")
        assertFalse(Drive.shows("Practice Song"))
    }

    @Test fun finderProposesChordsFromPagesAndUseFillsTheSong() {
        openList()
        Drive.tapTag("learning_new")
        Drive.type("ls_title", "Practice Song")
        Drive.type("ls_artist", "The Stand-Ins")
        Drive.tapTag("ls_find")
        // The search runs in the background, so time must pass before the proposal shows.
        Drive.pass(2000)
        assertTrue(Drive.shows("G  D  Em  C"))
        Drive.tapTag("ls_next")                       // another try reads the next page
        Drive.pass(2000)
        assertTrue(Drive.shows("Am  F  C  G"))
        // Dismissing the proposal brings back the finder's starting button.
        Drive.tapTag("ls_dismiss")
        assertTrue(Drive.shows("Find chords"))
        Drive.tapTag("ls_find")
        Drive.pass(2000)
        // Using a proposal fills the song's chords and also takes the key and capo from the page.
        Drive.tapTag("ls_use")
        assertTrue(Drive.shows("Key: G major"))       // the page's "Key: G"
        assertTrue(Drive.shows("Capo 2"))
    }

    @Test fun sharedTextReachesSharedLinks() {
        // The link patterns are hidden strings in this build, so no link is recognised and the
        // share stops at SharedLinks: the app stays on its tabs.
        Drive.launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/abc"))
        assertNull(SharedLinks.pending)
        assertTrue(Drive.shows("Home"))
        assertFalse(Drive.shows("New song"))
    }

    @Test fun finderReportsOfflineAndNoPages() = runBlocking {
        // A page directory that doesn't exist makes find fail with OFFLINE.
        val none = ChordFinder(StandInPages(File("no-such-dir")), pause = {})
        assertEquals(FinderErrors.OFFLINE, (none.find("Practice Song", "", {}) as FindState.Failed).error)
        // The temp file is deleted and remade as a directory to get a fresh empty folder.
        val empty = File.createTempFile("pages", "").apply { delete(); mkdirs() }
        // The search page holds one link with no chord page behind it, so find fails with
        // NO_PAGES.
        File(empty, "search.html").writeText("<html><body><a href='https://example.org/x'>x</a></body></html>")
        assertEquals(FinderErrors.NO_PAGES, (ChordFinder(StandInPages(empty), pause = {}).find("Song", "", {}) as FindState.Failed).error)
    }

    @Test fun chordTextAndTransposeRules() {
        // Brackets and parentheses are stripped, and x2, the bar sign and N.C. are dropped
        // silently; the word blah is not a chord, so it lands in unknown.
        val p = ChordText.parse("(Am) [G] x2 | Fmaj7 N.C. blah Am")
        assertEquals(listOf("Am", "G", "Fmaj7"), p.chords)
        assertEquals(listOf("blah"), p.unknown)
        // Am7 up three semitones is Cm7 and its bass E becomes G; flats = false spells with
        // sharps.
        assertEquals("Cm7/G", ChordTranspose.chord("Am7/E", 3, flats = false))
        // From 0 to 7 comes back as -5, the shorter move down rather than seven up.
        assertEquals(-5, ChordTranspose.interval(0, 7))
        // A piano or pro page is skipped, but not a song whose own title says "piano".
        val page = PageLink("https://www.e-chords.com/chords/billy-joel/piano-man", "Piano Man chords")
        assertEquals(1, ChordFinding.rank(listOf(page), "Piano Man", "Billy Joel").size)
    }
}
