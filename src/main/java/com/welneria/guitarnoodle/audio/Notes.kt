package com.welneria.guitarnoodle.audio

import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Equal-temperament maths and the A4 calibration range.
 *
 * MIDI 60 = C4; A4 = MIDI 69.
 */
object Notes {
    val NAMES = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    val FLAT_NAMES = listOf("C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B")

    const val A4_DEFAULT = 440
    /**
     * Nothing in this object clamps a4 to these bounds; callers enforce them.
     */
    const val A4_MIN = 400
    const val A4_MAX = 480

    /**
     * hz must be positive: 0 gives -Infinity and negatives give NaN. 220 Hz at A4 440 gives 57.0.
     */
    fun hzToMidi(hz: Double, a4: Double = 440.0): Double =
        12.0 * log2(hz / a4) + 69.0

    fun midiToHz(midi: Double, a4: Double = 440.0): Double =
        a4 * 2.0.pow((midi - 69.0) / 12.0)

    /** [midiToHz] for a whole MIDI note, the form most callers hold. */
    fun midiToHz(midi: Int, a4: Double = 440.0): Double = midiToHz(midi.toDouble(), a4)

    fun name(midi: Int, flats: Boolean = false): String {
        val n = (if (flats) FLAT_NAMES else NAMES)[Math.floorMod(midi, 12)]
        // floorDiv keeps negative numbers correct; MIDI 60 gives octave 4 and MIDI 0 gives octave
        // -1.
        val octave = Math.floorDiv(midi, 12) - 1
        return "$n$octave"
    }

    /** Nearest equal-tempered note for a frequency, plus the signed cent offset from that note. */
    fun nearest(hz: Double, a4: Double = 440.0, flats: Boolean = false): NoteReading {
        val exact = hzToMidi(hz, a4)
        val midi = exact.roundToInt()
        // Cents fall in -50..50 because midi is the rounded value. 445 Hz gives A4 at about +19.6
        // cents.
        return NoteReading(midi, name(midi, flats), (exact - midi) * 100.0)
    }

    /** Cents from [hz] to [targetHz] — positive means sharp. */
    fun centsBetween(hz: Double, targetHz: Double): Double = 1200.0 * log2(hz / targetHz)

    data class NoteReading(val midi: Int, val name: String, val cents: Double)
}
