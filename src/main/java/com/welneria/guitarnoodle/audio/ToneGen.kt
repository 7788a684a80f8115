package com.welneria.guitarnoodle.audio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * Synthesizes guitar-like tones in code. Chords are layered plucks.
 */
object ToneGen {
    const val SAMPLE_RATE = 48000

    private val harmonics = doubleArrayOf(1.0, 0.55, 0.32, 0.18, 0.10)

    /** Warm, decaying pluck at [hz] (additive synth of a few harmonics). */
    fun pluck(hz: Double, seconds: Double = 2.0, sampleRate: Int = SAMPLE_RATE): ShortArray {
        val n = (sampleRate * seconds).toInt()
        val out = ShortArray(n)
        // Scales the summed harmonics so their peak stays under 0.6 of full scale: weights add to
        // 2.15, so norm is about 0.279.
        val norm = 0.6 / harmonics.sum()
        for (i in 0 until n) {
            val t = i.toDouble() / sampleRate
            var s = 0.0
            for (k in harmonics.indices) {
                val f = hz * (k + 1)
                // Harmonics at or above Nyquist (24000 Hz at 48 kHz) are dropped, since they would
                // alias to wrong pitches.
                if (f < sampleRate / 2.0) s += harmonics[k] * sin(2 * PI * f * t)
            }
            // Ramps from 0 to 1 over the first 5 ms so the note does not start with a click.
            val attack = min(1.0, t / 0.005)      // fast pluck attack
            val decay = exp(-t * 1.6)             // string decay
            val v = s * norm * attack * decay
            // Clamps to ±32767, so -32768 is never produced.
            out[i] = (v * Short.MAX_VALUE).toInt().coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    /** [harmonic] true -> all notes start together and ring 1.8 s; otherwise each note
     *  rings 1 s and starts 0.65 s after the previous one. */
    fun sequence(hzs: List<Double>, harmonic: Boolean, sampleRate: Int = SAMPLE_RATE): ShortArray {
        // An empty list throws IllegalArgumentException.
        require(hzs.isNotEmpty())
        val step = if (harmonic) 1.8 else 1.0
        val arpStride = if (harmonic) 0.0 else 0.65
        // Length covers the last note's full ring. Three arpeggiated notes give 1.0 + 2 × 0.65 =
        // 2.3 s; harmonic mode is always 1.8 s.
        val total = step + (hzs.size - 1) * arpStride
        val buf = DoubleArray((total * sampleRate).toInt())
        hzs.forEachIndexed { i, hz ->
            val offset = (i * arpStride * sampleRate).toInt()
            for ((j, s) in pluck(hz, step, sampleRate).withIndex()) {
                // Rounded offsets can push the tail past the buffer, so those samples are dropped.
                if (offset + j < buf.size) buf[offset + j] += s.toDouble()
            }
        }
        // scale down only if the mix would exceed the 30000 peak
        val peak = buf.maxOf { abs(it) }.takeIf { it > 30000 }?.let { 30000 / it } ?: 1.0
        val out = ShortArray(buf.size)
        for (i in buf.indices) {
            out[i] = (buf[i] * peak).toInt().coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    /** Strummed progression: each chord's notes are offset slightly (strum spread), new chord
     *  every [chordSec] seconds, and notes ring into the next chord so it never goes silent. */
    fun progression(chords: List<List<Double>>, chordSec: Double = 1.1, sampleRate: Int = SAMPLE_RATE): ShortArray {
        require(chords.isNotEmpty())
        val decay = chordSec * 1.5                                 // notes sustain across changes
        // Four chords at 1.1 s give 1.65 + 3 × 1.1 = 4.95 s.
        val total = decay + (chords.size - 1) * chordSec
        val buf = DoubleArray((total * sampleRate).toInt())
        val strumMs = 0.012
        chords.forEachIndexed { ci, notes ->
            notes.forEachIndexed { si, hz ->
                val offset = ((ci * chordSec + si * strumMs) * sampleRate).toInt()
                // Each later string in a chord starts 12 ms after the one before it. The last
                // chord's strummed tails run past the buffer end and are cut off.
                for ((j, s) in pluck(hz, decay, sampleRate).withIndex()) {
                    val k = offset + j
                    // Each note is mixed at 0.6 gain to leave headroom before peak scaling.
                    if (k < buf.size) buf[k] += s * 0.6
                }
            }
        }
        // scale down only if the mix would exceed the 30000 peak
        val peak = buf.maxOf { abs(it) }.takeIf { it > 30000 }?.let { 30000 / it } ?: 1.0
        val out = ShortArray(buf.size)
        for (i in buf.indices) {
            out[i] = (buf[i] * peak).toInt().coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }
}
