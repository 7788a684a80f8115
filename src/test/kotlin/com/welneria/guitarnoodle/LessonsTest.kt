/*
 * Drives the Learn flow, the placement skill check and the Status screen through Drive. Afterwards
 * it reads the app's database to confirm what the screens stored. The first test pins
 * AppClock.source so new cards and their due times compare exactly, and tearDown resets the clock.
 * The class runs with the ShortPcmAudioTrack shadow in place of AudioTrack.
 */
package com.welneria.guitarnoodle

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welneria.guitarnoodle.audio.ReferenceTone
import com.welneria.guitarnoodle.content.ContentRepo
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Learn → lesson → review cards → Review; the placement check; Status's content line. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShortPcmAudioTrack::class])
class LessonsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @Before fun setUp() { Drive.rule = rule; StandIns.install() }
    /**
     * Resetting keeps a pinned clock from leaking into later tests.
     */
    @After fun tearDown() { AppClock.reset() }

    /**
     * A getter, so it reads the database of the application Drive holds at the time of use.
     */
    private val db get() = (Drive.app as GuitarNoodleApp).db

    @Test fun lessonAddsCardsThatReviewWorksThrough() {
        // A still clock: cards added now are due at the Learn tab's "now".
        val t0 = 1_800_000_000_000L
        AppClock.source = { t0 }
        Prefs(Drive.app).onboarded = true
        Drive.launch(); tapTab("Learn")
        assertTrue(Drive.shows("No cards due"))
        Drive.tapTag("pillar:Technique")
        Drive.tap("Your first chord")
        listOf("Why it works · Chords are stacked thirds", "Put your middle finger on fret 2", "E minor",
            "Your drill", "Next lesson: Changing C to G").forEach { assertTrue(it, Drive.shows(it)) }
        Drive.tapTag("lesson_tool")
        assertTrue(Drive.shows("Chord library"))
        Drive.back()
        // Finishing the lesson adds its two review cards, and under the still clock they are due
        // at once.
        Drive.tap("Done: add 2 cards")
        assertTrue(Drive.shows("Review cards added ✓ (2)"))
        Drive.tap("Next lesson")
        assertTrue(Drive.shows("Changing C to G"))
        Drive.back(); Drive.back()
        // Both new cards count as due because the clock still reads t0.
        assertTrue(Drive.shows("2 cards due"))

        Drive.tap("Review cards")
        assertTrue(Drive.shows("2 due"))
        Drive.tap("Show answer")
        Drive.tapTag("rate:Good")
        // Good on a new card gives the four-day interval.
        assertTrue(Drive.shows("Good: next in 4d"))
        Drive.tap("Show answer")
        Drive.tapTag("rate:Again")
        assertTrue(Drive.shows("Again: next in 1m"))
        assertTrue(Drive.shows("All caught up"))
        // The card rated Again, one minute out, is the next to come due.
        assertTrue(Drive.shows("Next card due in 1m"))
        runBlocking {
            // Each rating writes one review-log row.
            assertEquals(2, db.reviewLog().count())
            // One card comes back in four days, the one rated Again in a minute.
            val due = db.cards().observeAll().first().map { it.dueMs - t0 }.sorted()
            assertEquals(listOf(60_000L, 4 * 86_400_000L), due)
        }
    }

    @Test fun placementAsksTwelveAndSavesALevelPerPillar() {
        Drive.launch()
        Drive.tap("Take the skill check")
        assertTrue(Drive.shows("Where are you now?"))
        Drive.tap("Start")
        val content = ContentRepo.get(Drive.app)!!
        var heardEar = 0
        repeat(12) { n ->
            val tag = rule.onAllNodes(SemanticsMatcher("question") {
                it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("placement-q:") == true
            }).fetchSemanticsNodes().single().config[SemanticsProperties.TestTag]
            assertTrue(Drive.shows("Question ${n + 1} of 12"))
            val item = content.placement.items.first { it.id == tag.removePrefix("placement-q:") }
            // Ear questions play their notes as they appear.
            if (item.play != null && toneSounding()) heardEar++
            ReferenceTone.stop()
            // Matching text together with a click action picks the answer button, and scrolling
            // first reaches options below the fold.
            rule.onNode(hasText(item.options[item.answer]) and hasClickAction()).performScrollTo().performClick()
            Drive.pass(200)
            assertTrue(Drive.shows("Correct ✓"))
            Drive.tap("Next")
        }
        // Three of the twelve items carry notes to play.
        assertEquals(3, heardEar)
        assertTrue(Drive.shows("Your estimated starting levels"))
        // Three right answers lift every pillar to level 2.
        assertEquals(4, Drive.screenText().count { it == "Level 2" })
        runBlocking {
            listOf("Technique", "Repertoire", "Ear", "Knowledge").forEach {
                val s = db.skills().get("pillar:$it")
                // Every pillar records three answers and a rating above the starting 1000.
                assertNotNull(it, s); assertEquals(3, s!!.answered); assertTrue(s.elo > 1000.0)
            }
        }
    }

    @Test fun statusReadsTheShippedContent() {
        Prefs(Drive.app).onboarded = true
        Drive.launch(); tapTab("Me"); Drive.tapTag("me:status")
        // The counts are read from the content the app ships.
        assertTrue(Drive.shows("6 lessons, 8 review cards, 5 chords, 12 skill-check questions"))
    }
}
