package com.welneria.guitarnoodle.audio

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Turns one audio frame into a 12-bin **pitch-class profile** (chromagram).
 *
 * Octave information is thrown away by folding each frequency into its note class (C, C#, D … B)
 * no matter what register it's in. A low-E power chord and a high-E power chord land on the same bins.
 *
 * Method: FFT with a Hann window, magnitude per bin, then accumulate each local spectral peak between
 * [MIN_HZ] and [MAX_HZ] that reaches [PEAK_FLOOR] of the loudest bin into the pitch-class of its
 * (parabolically interpolated) frequency, weighted by √magnitude and by closeness to the note centre.
 * The result is L2-normalised so playing harder doesn't change the profile — only the *shape* does.
 */
class ChromaAnalyzer(val size: Int = 8192) {
    /**
     * Fft rejects sizes that aren't a power of two, so the default 8192 and any other size passed
     * here must be one.
     */
    private val fft = Fft(size)
    private val window = DoubleArray(size) { 0.5 - 0.5 * cos(2.0 * Math.PI * it / (size - 1)) }
    private val re = DoubleArray(size)
    private val im = DoubleArray(size)
    private val mag = DoubleArray(size / 2 + 1)

    fun analyze(samples: FloatArray, sampleRate: Int, a4: Double = 440.0): ChromaFrame {
        require(samples.size == size) { "need exactly $size samples" }

        var energy = 0.0
        for (i in 0 until size) {
            val s = samples[i].toDouble()
            energy += s * s
            re[i] = s * window[i]
            im[i] = 0.0
        }
        // Mean-square power of the raw, unwindowed samples in dB; an all-zero frame reports -120
        // instead of log10(0).
        val levelDb = if (energy > 0) 10.0 * log10(energy / size) else -120.0

        fft.transform(re, im)
        for (i in 0..size / 2) mag[i] = kotlin.math.sqrt(re[i] * re[i] + im[i] * im[i])

        val binHz = sampleRate.toDouble() / size
        // Bins are held to 2..size/2-2 so the peak test and the fit can read k-1 and k+1 inside
        // mag. At 48 kHz and 8192 samples, binHz = 5.859375, lo = 12, hi = 256.
        val lo = max(2, ceil(MIN_HZ / binHz).toInt())
        val hi = min(size / 2 - 2, floor(MAX_HZ / binHz).toInt())
        var maxMag = 0.0
        for (k in lo..hi) if (mag[k] > maxMag) maxMag = mag[k]

        val chroma = DoubleArray(12)
        if (maxMag <= 0.0) return ChromaFrame(chroma, levelDb, 0)

        val floor = maxMag * PEAK_FLOOR
        var peaks = 0
        for (k in lo..hi) {
            if (mag[k] < floor) continue
            // A flat top of equal bins counts once, at its leftmost bin.
            if (mag[k] <= mag[k - 1] || mag[k] < mag[k + 1]) continue // local peak only

            // The parabola is fitted to log magnitudes; the 1e-12 keeps ln away from zero.
            val a = ln(mag[k - 1] + 1e-12)
            val b = ln(mag[k] + 1e-12)
            val g = ln(mag[k + 1] + 1e-12)
            val denom = a - 2.0 * b + g
            // The fitted peak is kept within half a bin of k; zero curvature leaves it on the bin.
            val shift = if (abs(denom) < 1e-12) 0.0 else (0.5 * (a - g) / denom).coerceIn(-0.5, 0.5)

            val freq = (k + shift) * binHz
            val midi = 12.0 * log2(freq / a4) + 69.0
            val pc = Math.floorMod(midi.roundToInt(), 12)
            // Weight is 1 at the note centre and 0.5 a quarter tone away.
            val pcFrac = 1.0 - abs(midi - midi.roundToInt())
            chroma[pc] += sqrt(mag[k]) * pcFrac
            peaks++
        }

        var norm = 0.0
        for (v in chroma) norm += v * v
        norm = sqrt(norm)
        // norm can be zero when no bin passed the peak test, leaving all zeros instead of NaN.
        if (norm > 0) for (i in 0 until 12) chroma[i] /= norm

        return ChromaFrame(chroma, levelDb, peaks)
    }

    companion object {
        const val MIN_HZ = 70.0
        const val MAX_HZ = 1500.0
        const val PEAK_FLOOR = 0.04
    }
}
