package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.audio.Notes
import kotlin.random.Random

/**
 * The Ear Gym's question maker: one [EarQuestion] per call for a skill and an Elo level (1..10).
 *
 * Each skill has a pool ordered easiest first, and the level widens how much of it is used.
 * Tap skills (intervals, chord colours, progressions) offer the answer plus up to three others
 * from the pool, in the order of [IntervalIdComparator], [ChordQualityComparator] or
 * [ProgressionComparator]. Mic skills give a [EarQuestion.targetMidi] in guitar range to play.
 * All choices come from [rng], so a seeded generator repeats the same questions. Pure Kotlin.
 */
object EarGym {
    /** An interval to recognise, [semitones] above the first note. */
    data class Interval(val semitones: Int, val name: String)

    /** A chord colour: its name and its tones in semitones above the root. */
    data class Chord(val name: String, val tones: List<Int>)

    /** Intervals in the order they are introduced. */
    val INTERVALS = listOf(
        Interval(12, "Octave"), Interval(7, "Perfect 5th"), Interval(4, "Major 3rd"),
        Interval(3, "Minor 3rd"), Interval(5, "Perfect 4th"), Interval(2, "Major 2nd"),
        Interval(9, "Major 6th"), Interval(10, "Minor 7th"), Interval(6, "Tritone"),
        Interval(1, "Minor 2nd"), Interval(8, "Minor 6th"), Interval(11, "Major 7th"),
    )

    /** Chord colours in the order they are introduced. */
    val CHORDS = listOf(
        Chord("Major", listOf(0, 4, 7)), Chord("Minor", listOf(0, 3, 7)),
        Chord("Dominant 7th", listOf(0, 4, 7, 10)), Chord("Sus4", listOf(0, 5, 7)),
        Chord("Sus2", listOf(0, 2, 7)), Chord("Major 7th", listOf(0, 4, 7, 11)),
        Chord("Minor 7th", listOf(0, 3, 7, 10)), Chord("Diminished", listOf(0, 3, 6)),
        Chord("Augmented", listOf(0, 4, 8)),
    )

    /** Progressions as major-key scale degrees (1 = I), in the order they are introduced. */
    val PROGRESSIONS = listOf(
        listOf(1, 4, 5, 1), listOf(1, 5, 6, 4), listOf(1, 6, 4, 5), listOf(2, 5, 1),
        listOf(6, 4, 1, 5), listOf(1, 4, 6, 5), listOf(1, 5, 4, 1), listOf(1, 3, 4, 5),
        listOf(4, 5, 3, 6),
    )

    private val MAJOR_SCALE = listOf(0, 2, 4, 5, 7, 9, 11)
    private val ROMAN = listOf("I", "ii", "iii", "IV", "V", "vi", "vii°")

    // Guitar range in standard tuning: low E2 to E5 at the 12th fret of the top string.
    private const val LOWEST = 40
    private const val HIGHEST = 76

    /** A new question for [skill] at [level] (clamped to 1..10). */
    fun question(skill: EarSkill, level: Int, rng: Random): EarQuestion {
        val lv = level.coerceIn(1, 10)
        return when (skill) {
            EarSkill.PITCH_MATCH -> {
                // The range of notes widens both ways with the level, from around the 5th string.
                val lo = (48 - 2 * lv).coerceAtLeast(LOWEST)
                val hi = (52 + 2 * lv).coerceAtMost(HIGHEST)
                val target = rng.nextInt(lo, hi + 1)
                EarQuestion(skill, lv, "Find this note on your guitar", Sound.Notes(listOf(target), false),
                    emptyList(), -1, target, "It was ${Notes.name(target)}")
            }
            EarSkill.INTERVAL_ECHO -> {
                val iv = intervalPool(lv).random(rng)
                // First notes from A2 to C4 keep even an octave above them within guitar range.
                val first = rng.nextInt(45, 61)
                val target = first + iv.semitones
                EarQuestion(skill, lv, "Play the second note", Sound.Notes(listOf(first, target), false),
                    emptyList(), -1, target,
                    "${iv.name} up: ${Notes.name(first)} → ${Notes.name(target)}")
            }
            EarSkill.INTERVAL_ID -> {
                val pool = intervalPool(lv)
                val answer = pool.random(rng)
                val options = choices(pool, answer, rng).sortedWith(IntervalIdComparator())
                val first = rng.nextInt(45, 61)
                EarQuestion(skill, lv, "Which interval is this?",
                    Sound.Notes(listOf(first, first + answer.semitones), false),
                    options.map { it.name }, options.indexOf(answer), null,
                    "${answer.name}, ${answer.semitones} semitones: " +
                        "${Notes.name(first)} → ${Notes.name(first + answer.semitones)}")
            }
            EarSkill.CHORD_QUALITY -> {
                val pool = CHORDS.take(lv + 1)
                val answer = pool.random(rng)
                val options = choices(pool, answer, rng).sortedWith(ChordQualityComparator(pool))
                val root = rng.nextInt(48, 58)
                val midis = answer.tones.map { root + it }
                EarQuestion(skill, lv, "What colour is this chord?", Sound.Notes(midis, true),
                    options.map { it.name }, options.indexOf(answer), null,
                    "${answer.name}: ${midis.joinToString(" ") { Notes.name(it) }}")
            }
            EarSkill.PROGRESSION -> {
                val pool = PROGRESSIONS.take(lv + 1)
                val answer = pool.random(rng)
                val options = choices(pool, answer, rng).sortedWith(ProgressionComparator(pool))
                val key = rng.nextInt(48, 56)
                EarQuestion(skill, lv, "Which progression is this?",
                    Sound.Progression(answer.map { triad(key, it) }),
                    options.map { roman(it) }, options.indexOf(answer), null,
                    "${roman(answer)} in ${Notes.name(key).dropLast(1)} major")
            }
        }
    }

    /** Intervals open at [level]: three at level 1, one more per level. */
    private fun intervalPool(level: Int) = INTERVALS.take(level + 2)

    /** The answer and up to three other pool items, drawn at random. */
    private fun <T> choices(pool: List<T>, answer: T, rng: Random): List<T> =
        (pool - answer).shuffled(rng).take(3) + answer

    /** The diatonic triad on scale [degree] (1..7) of the major key rooted at [key]. */
    private fun triad(key: Int, degree: Int): List<Int> = listOf(0, 2, 4).map { step ->
        val i = degree - 1 + step
        key + MAJOR_SCALE[i % 7] + 12 * (i / 7)
    }

    private fun roman(degrees: List<Int>) = degrees.joinToString("–") { ROMAN[it - 1] }
}
