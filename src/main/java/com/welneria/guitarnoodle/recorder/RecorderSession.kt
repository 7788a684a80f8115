package com.welneria.guitarnoodle.recorder

import com.welneria.guitarnoodle.health.AppError
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.log10

/**
 * One take in progress: drains [source] into memory while keeping its length, its input level and
 * whether anything was heard. The screen polls [pump]; [stop] may come from any thread.
 */
class RecorderSession(private val source: RecordingSource) {
    val sampleRate: Int = source.sampleRate

    private val stopped = AtomicBoolean(false)
    private val lock = Any()
    private var pcm = ShortArray(0)
    private var count = 0
    private var peak = 0

    /** Length captured so far. */
    @Volatile var seconds = 0.0
        private set

    /** Peak of the audio drained by the last [pump], in dB below full scale. */
    @Volatile var levelDb = -90.0
        private set

    /** True once the take was cut at the 10-minute cap. */
    @Volatile var hitLimit = false
        private set

    /** True when audio came in but none of it reached the meter's -60 dB floor. */
    val silent: Boolean get() = synchronized(lock) { count > 0 && peak < SILENT_PEAK }

    fun start(): AppError? = source.start()

    /** Ends capture; a second call does nothing. */
    fun stop() {
        if (stopped.compareAndSet(false, true)) source.stop()
    }

    /** Drains every chunk the source has ready; false once the take has ended. */
    fun pump(): Boolean {
        while (!stopped.get()) {
            // Null means the source ended by itself (a mic taken away), which ends the take too.
            val chunk = source.read() ?: run { stop(); return false }
            if (chunk.isEmpty()) return true
            if (append(chunk)) { hitLimit = true; stop(); return false }
        }
        return false
    }

    /** Adds [chunk] up to the cap; true when the cap is reached. */
    private fun append(chunk: ShortArray): Boolean = synchronized(lock) {
        val limit = LIMIT_SECONDS * sampleRate
        val n = minOf(chunk.size, limit - count)
        if (count + n > pcm.size) pcm = pcm.copyOf(maxOf(count + n, pcm.size * 2, sampleRate))
        chunk.copyInto(pcm, count, 0, n)
        count += n
        var chunkPeak = 0
        for (i in 0 until n) chunkPeak = maxOf(chunkPeak, abs(chunk[i].toInt()))
        peak = maxOf(peak, chunkPeak)
        seconds = count.toDouble() / sampleRate
        levelDb = if (chunkPeak == 0) -90.0 else 20 * log10(chunkPeak / 32768.0)
        count >= limit
    }

    /** The take's samples, or null when it is under a second. */
    fun result(): ShortArray? = synchronized(lock) {
        if (count < sampleRate) null else pcm.copyOf(count)
    }

    private companion object {
        const val LIMIT_SECONDS = 600
        // 32768 × 10^(-60/20) ≈ 33: a peak below this never moves the level bar.
        const val SILENT_PEAK = 33
    }
}
