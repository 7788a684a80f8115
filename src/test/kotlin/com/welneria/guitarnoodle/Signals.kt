package com.welneria.guitarnoodle

import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.recorder.WavFile
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandInAudio
import java.io.File
import java.util.Random
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Guitar-like signals for the rhythm and chord tests, written as WAVs under /tmp/gn-signals so the
 * start's `mic:` step can play the same files: strums, a plucked scale run, strummed chords.
 */
object Signals {
    private const val RATE = 48_000
    // Strums and single notes need less; a smaller file is quicker to start hearing.
    private const val LOW_RATE = 16_000
    // Open-position voicings, low string first.
    val G = listOf(43, 47, 50, 55, 59, 67)
    val C = listOf(48, 52, 55, 60, 64)
    val D = listOf(50, 57, 62, 66)
    val AM = listOf(45, 52, 57, 60, 64)
    private val dir = File(System.getProperty("java.io.tmpdir"), "gn-signals").apply { mkdirs() }

    /** Strums (decaying noise bursts) at [beats] (counted from the file's start) at [bpm], [lateMs] late. */
    fun strums(name: String, bpm: Int, beats: List<Double>, lateMs: Int = 0): File {
        val beatMs = 60_000.0 / bpm
        val out = DoubleArray(((beats.max() + 1) * beatMs / 1000 * LOW_RATE).toInt())
        val noise = Random(7)
        for (b in beats) {
            val at = ((b * beatMs + lateMs) / 1000 * LOW_RATE).toInt()
            for (i in 0 until LOW_RATE / 4) {
                if (at + i >= out.size) break
                out[at + i] += 0.6 * (noise.nextDouble() * 2 - 1) * exp(-i / (0.05 * LOW_RATE))
            }
        }
        return write(name, out, LOW_RATE)
    }

    /** Plucked notes, one a beat from beat [leadBeats] at [bpm], each sounding [aheadMs] before its beat. */
    fun plucks(name: String, bpm: Int, midis: List<Int>, leadBeats: Int, aheadMs: Int): File {
        val beat = (60.0 / bpm * LOW_RATE).toInt()
        val out = DoubleArray((leadBeats + midis.size + 1) * beat)
        midis.forEachIndexed { k, m ->
            val at = (leadBeats + k) * beat - aheadMs * LOW_RATE / 1000
            // Each note stops well before the next window opens, as a player lifting the finger.
            tone(out, at, beat * 6 / 10, listOf(m), 1.0, LOW_RATE)
        }
        return write(name, out, LOW_RATE)
    }

    /** Strummed chords (MIDI voicings), each rung for [holdS] seconds in turn, for [seconds]. */
    fun chords(name: String, voicings: List<List<Int>>, holdS: Double, seconds: Double): File {
        val hold = (holdS * RATE).toInt()
        val out = DoubleArray((seconds * RATE).toInt())
        var k = 0
        while (k * hold < out.size) { tone(out, k * hold, hold, voicings[k % voicings.size], 2.0); k++ }
        return write(name, out)
    }

    /** [n] samples of one strummed [voicing], as the microphone would hear it. */
    fun chord(voicing: List<Int>, n: Int): FloatArray {
        val out = DoubleArray(n)
        tone(out, 0, n, voicing, 2.0)
        return FloatArray(n) { out[it].toFloat() }
    }

    /** Waits, as a player counting along would, for the click to reach [beat], then plays [wav]. */
    fun hearFromBeat(beat: Long, wav: File) {
        // Read once beforehand, so the file is quick to take up on the beat.
        StandInAudio.hear(wav); StandInAudio.hear(null)
        check(AudioEngine.currentBeat() < beat) { "the click is already past beat $beat" }
        val until = System.currentTimeMillis() + 5_000
        while (AudioEngine.currentBeat() < beat) { check(System.currentTimeMillis() < until); Thread.sleep(1) }
        StandInAudio.hear(wav)
    }

    /** Lets time pass until the screen shows [text], for at most [maxMs]. */
    fun passUntil(text: String, maxMs: Long) {
        var left = maxMs
        while (left > 0 && !Drive.shows(text)) { Drive.pass(500); left -= 500 }
    }

    /** Adds [midis] with five harmonics from sample [at] for [len] samples, decaying over [decayS]. */
    private fun tone(out: DoubleArray, at: Int, len: Int, midis: List<Int>, decayS: Double, rate: Int = RATE) {
        val amp = 0.35 / midis.size
        for (m in midis) {
            val hz = Notes.midiToHz(m.toDouble())
            for (i in 0 until len) {
                if (at + i !in out.indices) continue
                val t = i.toDouble() / rate
                // A 3 ms attack and release keep the cuts from clicking.
                val edge = minOf(1.0, i / (0.003 * rate), (len - i) / (0.003 * rate))
                var s = 0.0
                for (h in 1..5) s += sin(2 * PI * hz * h * t) / h
                out[at + i] += amp * edge * exp(-t / decayS) * s
            }
        }
    }

    private fun write(name: String, x: DoubleArray, rate: Int = RATE): File {
        val pcm = ShortArray(x.size) { (x[it].coerceIn(-1.0, 1.0) * 32767).toInt().toShort() }
        return File(dir, "$name.wav").apply { writeBytes(WavFile.encode(pcm, rate)) }
    }
}
