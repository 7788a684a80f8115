/*
 * Computes an in-place, length-n forward discrete Fourier transform. The constructor precomputes
 * the cosine and negated-sine twiddle tables and the bit-reversal permutation once. Each transform
 * call then reorders both arrays by that permutation and runs butterfly passes over blocks that
 * double in size from 2 up to n.
 */
package com.welneria.guitarnoodle.audio

import kotlin.math.cos
import kotlin.math.sin

/**
 * Iterative radix-2 Cooley–Tukey FFT. Inputs must be a power of two.
 */
class Fft(val n: Int) {
    private val cosT = DoubleArray(n / 2) { cos(2.0 * Math.PI * it / n) }
    private val sinT = DoubleArray(n / 2) { -sin(2.0 * Math.PI * it / n) }
    private val rev = IntArray(n).also {
        val bits = Integer.numberOfTrailingZeros(n)
        // Integer.reverse moves bit 0 to bit 31, so the shift keeps only the low bits reversed;
        // for n = 8, bits = 3 and i = 1 (001) maps to 4 (100).
        for (i in 0 until n) it[i] = Integer.reverse(i) ushr (32 - bits)
    }

    init {
        require(n > 1 && n and (n - 1) == 0) { "FFT size must be a power of two" }
    }

    /** In-place transform. [re]/[im] are the real/imaginary parts, length [n]. */
    fun transform(re: DoubleArray, im: DoubleArray) {
        for (i in 0 until n) {
            val j = rev[i]
            // Swapping only when i < j exchanges each pair once, since a second swap would undo
            // the first.
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }
        var size = 2
        while (size <= n) {
            // Twiddle stride into the tables: at size 2 only index 0 is read, and at size n every
            // entry is read.
            val step = n / size
            var i = 0
            while (i < n) {
                val half = size / 2
                for (k in 0 until half) {
                    val wr = cosT[k * step]
                    val wi = sinT[k * step]
                    val vr = re[i + k + half] * wr - im[i + k + half] * wi
                    val vi = re[i + k + half] * wi + im[i + k + half] * wr
                    // The lower half is written first because it still needs the unchanged re[i +
                    // k] and im[i + k], which the next two lines then overwrite.
                    re[i + k + half] = re[i + k] - vr
                    im[i + k + half] = im[i + k] - vi
                    re[i + k] += vr
                    im[i + k] += vi
                }
                i += size
            }
            size = size shl 1
        }
    }
}
