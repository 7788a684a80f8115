/*
 * Builds a sight-reading question by taking a fretboard target from FretFinder and pairing it with
 * the reading mode and that pitch's treble-staff position.
 */
package com.welneria.guitarnoodle.engines

import kotlin.random.Random

/** The exercise in reading mode — same fretboard, the thinking hidden. */
object SightReading {
    fun question(level: Int, rng: Random, mode: ReadingMode, avoid: SightQuestion? = null): SightQuestion {
        // Any previous question is passed on to FretFinder as a FretQuestion, with an empty string
        // as its second argument.
        val q = FretFinder.question(
            level, rng,
            avoid?.let { FretQuestion(it.string, "", it.targetMidi, it.fret, it.level) }
        )
        return SightQuestion(mode, q.targetMidi, q.string, q.fret, q.level, StaffNotation.write(q.targetMidi))
    }
}
