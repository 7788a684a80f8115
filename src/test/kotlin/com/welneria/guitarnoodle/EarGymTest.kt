package com.welneria.guitarnoodle

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.EarGym
import com.welneria.guitarnoodle.engines.EarSkill
import com.welneria.guitarnoodle.engines.Elo
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandInAudio
import com.welneria.guitarnoodle.stubs.StandIns
import kotlin.random.Random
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

/** Ear Gym: the list, a tap skill moving its level, a mic skill heard through the stand-in mic; EarGym's rules. */
@RunWith(RobolectricTestRunner::class)
class EarGymTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() {
        Drive.rule = rule
        StandIns.install()
        Prefs(Drive.app).onboarded = true
    }

    @After fun tearDown() { AppRandom.seed = null }

    private fun open() {
        Drive.launch(); Drive.tap("Practice"); Drive.tap("Ear Gym"); Drive.grantMic()
    }

    @Test fun tapSkillRevealsAndRaisesTheLevel() {
        AppRandom.seed = 5
        open()
        EarSkill.entries.forEach { assertTrue(it.label, Drive.shows(it.label)) }
        assertTrue(Drive.shows("Level 1"))
        Drive.tap("Name the interval")
        // The screen's generator is seeded the same, so the same questions can be worked out here.
        val rng = Random(5)
        var rating = 1000.0
        repeat(6) {
            val q = EarGym.question(EarSkill.INTERVAL_ID, Elo.levelFor(rating), rng)
            assertEquals("ear-answer:${q.answerIndex}", Drive.tagged("ear-answer:"))
            Drive.tap(q.options[q.answerIndex])
            assertTrue(Drive.shows("Correct ✓") && Drive.shows(q.reveal))
            rating = Elo.update(rating, Elo.difficultyForLevel(q.level), true)
            Drive.tap("Next question")
        }
        Drive.back()
        assertTrue(Drive.shows("6 answered") && Drive.shows("Level 2"))
        // Coming back starts a new generator, now at level 2; a wrong pick shows coral and the reveal.
        Drive.tap("Name the interval")
        val q = EarGym.question(EarSkill.INTERVAL_ID, 2, Random(5))
        Drive.tap(q.options[(q.answerIndex + 1) % q.options.size])
        assertTrue(Drive.shows("Not quite.") && Drive.shows(q.reveal) && Drive.shows("0/1 right"))
    }

    @Test fun micSkillAcceptsTheHeldPitchOnly() {
        open()
        Drive.tap("Match the pitch")
        val target = Drive.tagged("ear-target:")!!.substringAfter(':').toInt()
        // A wrong note (a minor third up) is heard but not accepted.
        Drive.pass(1700)
        StandInAudio.hear(Drive.toneWav(Notes.midiToHz(target + 3), 1.5)); Drive.pass(1200)
        assertTrue(Drive.shows("Hearing: ${Notes.name(target + 3)}"))
        assertFalse(Drive.shows("✓ Got it"))
        StandInAudio.hear(Drive.toneWav(Notes.midiToHz(target), 1.5)); Drive.pass(1200)
        assertTrue(Drive.shows("✓ Got it") && Drive.shows("It was ${Notes.name(target)}"))
        StandInAudio.hear(null)
    }

    @Test fun questionsFollowTheSkillRules() {
        val tap = listOf(EarSkill.INTERVAL_ID, EarSkill.CHORD_QUALITY, EarSkill.PROGRESSION)
        for (skill in EarSkill.entries) for (level in 1..10) for (seed in 0L..20L) {
            val q = EarGym.question(skill, level, Random(seed))
            assertEquals(level, q.level)
            if (skill.mic) {
                assertTrue(q.options.isEmpty())
                assertTrue("$skill ${q.targetMidi}", q.targetMidi!! in 40..76)
            } else {
                assertNull(q.targetMidi)
                assertTrue(q.answerIndex in q.options.indices && q.options.distinct() == q.options)
                assertTrue(q.options.size in 2..4)
            }
        }
        // Interval options run by semitones; chord options keep the pool's order.
        repeat(20) { s ->
            val iq = EarGym.question(EarSkill.INTERVAL_ID, 10, Random(s))
            val semis = iq.options.map { o -> EarGym.INTERVALS.first { it.name == o }.semitones }
            assertEquals(semis.sorted(), semis)
            val cq = EarGym.question(EarSkill.CHORD_QUALITY, 10, Random(s))
            val idx = cq.options.map { o -> EarGym.CHORDS.indexOfFirst { it.name == o } }
            assertEquals(idx.sorted(), idx)
        }
        // The level widens the pool: level 1 asks only the first three intervals, level 10 all twelve.
        fun asked(level: Int) = (0L..300L).map { s ->
            EarGym.question(EarSkill.INTERVAL_ID, level, Random(s)).let { it.options[it.answerIndex] }
        }.toSet()
        assertEquals(EarGym.INTERVALS.take(3).map { it.name }.toSet(), asked(1))
        assertEquals(12, asked(10).size)
        assertTrue(tap.all { EarGym.question(it, 1, Random(1)).options.size < EarGym.question(it, 10, Random(1)).options.size })
        // With AppRandom.seed set, generators repeat the same questions.
        AppRandom.seed = 42
        EarSkill.entries.forEach { assertEquals(EarGym.question(it, 4, AppRandom.create()), EarGym.question(it, 4, AppRandom.create())) }
    }
}
