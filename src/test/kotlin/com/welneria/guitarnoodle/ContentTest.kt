/*
 * Loads the four shipped JSON packs from the app's assets and runs them through
 * ContentParser.parse and validate. The real packs must validate with no problems, and edited text
 * must make parsing throw. An edited copy of the parsed content must produce each expected problem
 * message. JUnit builds a new instance per test, so each lazy text is read at most once per test.
 */
package com.welneria.guitarnoodle

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.welneria.guitarnoodle.content.ContentParser
import com.welneria.guitarnoodle.modules.ModuleRegistry
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shipped content packs against ContentParser's decoding and validation rules. */
@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private fun asset(name: String) = ApplicationProvider.getApplicationContext<Context>().assets
        .open("content/$name.json").bufferedReader().use { it.readText() }
    private val theory by lazy { asset("theory") }
    private val lessons by lazy { asset("lessons") }
    private val chords by lazy { asset("chords") }
    private val placement by lazy { asset("placement") }
    private fun shipped() = ContentParser.parse(theory, lessons, chords, placement)

    @Test fun shippedPacksAreValidAndLessonToolsAreRoutes() {
        val c = shipped()
        assertEquals(emptyList<String>(), ContentParser.validate(c))
        val routes = ModuleRegistry.all.map { it.route }.toSet()
        // Any lesson with a tool must name the route of some registered module; lessons without a
        // tool are skipped.
        c.lessons.lessons.forEach { l -> l.tool?.let { assertTrue("${l.id} opens $it", it in routes) } }
        // The placement needs three questions in every pillar to reach its twelve.
        assertTrue(c.placement.items.groupBy { it.pillar }.values.all { it.size >= 3 })
    }

    @Test fun decodingIsStrictAboutKeys() {
        // A misspelt or extra key fails the load instead of being dropped.
        assertThrows(SerializationException::class.java) {
            // replaceFirst changes only the first occurrence, so each edit breaks a single key in
            // an otherwise valid pack.
            ContentParser.parse(theory.replaceFirst("\"drill\"", "\"dril\""), lessons, chords, placement)
        }
        assertThrows(SerializationException::class.java) {
            ContentParser.parse(theory, lessons, chords.replaceFirst("\"quality\"", "\"colour\": 1, \"quality\""), placement)
        }
        // A missing required key fails too; optional ones (chord, tool, play, barre) may be left out.
        assertThrows(SerializationException::class.java) {
            ContentParser.parse(theory, lessons.replaceFirst("\"version\": 1,", ""), chords, placement)
        }
        // The regex removes each ', "tool": "…"' entry whose value is lowercase letters and
        // underscores, leaving valid JSON without that key.
        val noTool = ContentParser.parse(theory, lessons.replace(Regex(",\\s*\"tool\": \"[a-z_]+\""), ""), chords, placement)
        assertTrue(noTool.lessons.lessons.all { it.tool == null })
    }

    @Test fun validationReportsEveryBrokenRule() {
        val c = shipped()
        val broken = c.copy(
            chords = c.chords.copy(chords = c.chords.chords.map {
                // In standard tuning the C shape x-3-2-0-1-1 sounds C, E, G, C, F. Validation
                // therefore finds an F that the notes list lacks.
                when (it.id) {
                    "C" -> it.copy(frets = listOf(-1, 3, 2, 0, 1, 1))           // sounds an F
                    "G" -> it.copy(fingers = listOf(0, 1, 0, 0, 0, 3))          // low G has no finger
                    "D" -> it.copy(notes = listOf("D", "F#", "H"))
                    else -> it
                }
            }),
            lessons = c.lessons.copy(lessons = c.lessons.lessons.filter { it.pillar != "Ear" }.map {
                // The appended copy of the first lesson repeats its id, t-em-chord, and has level
                // 11, so one entry yields two problems. Dropping every Ear lesson yields the
                // empty-pillar problem.
                if (it.id == "k-circle") it.copy(why = "nowhere", chord = "Zz", minutes = 45) else it
            } + c.lessons.lessons.first().copy(level = 11)),
            placement = c.placement.copy(items = c.placement.items.map {
                if (it.id == "p-k1") it.copy(answer = 4, options = listOf("F", "F")) else it
            }),
        )
        val problems = ContentParser.validate(broken)
        // Only membership is checked, so other problems in the list do not fail the test.
        listOf(
            "chord 'C': fingering sounds [C, E, F, G] but notes say [C, E, G]",
            "chord 'G': string 6 is fretted but has no finger",
            "chord 'D': unknown note 'H'",
            "lesson 'k-circle': 'why' points to missing theory node 'nowhere'",
            "lesson 'k-circle': chord 'Zz' does not exist",
            "lesson 'k-circle': minutes 45 is outside 1..30",
            "lesson id 't-em-chord' is used more than once",
            "lesson 't-em-chord': level 11 is outside 1..10",
            "placement item 'p-k1': answer index 4 is out of range",
            "placement item 'p-k1': has duplicate options",
            "pillar Ear has no lessons",
        ).forEach { assertTrue(it, it in problems) }
    }
}
