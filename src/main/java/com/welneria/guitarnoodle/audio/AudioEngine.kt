package com.welneria.guitarnoodle.audio

import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.health.ErrorCodes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Thin, swappable facade over the audio backend. Pitch polling goes through a fixed-size reusable
 * buffer — no allocation on the polling path.
 */
object AudioEngine {
    // Replaceable backend; defaults to NativeBackend.
    @Volatile
    var backend: AudioBackend = NativeBackend

    /** Open the mic and start the input stream. Returns null on success, else an [AppError]. */
    fun startInput(): AppError? {
        val code = backend.startInput()
        // Only 0 counts as success; every other code becomes a stream-failed error that carries
        // the code.
        return if (code == 0) null else ErrorCodes.streamFailed(code)
    }

    fun stopInput() = backend.stopInput()

    /**
     * Shared by every caller, so read() locks on it to keep one fill-and-copy from interleaving
     * with another.
     */
    private val buf = FloatArray(6)

    /** Polls the latest pitch snapshot. */
    fun read(): PitchReading = synchronized(buf) {
        backend.readPitch(buf)
        // Flags arrive as floats, and anything above 0.5 is treated as true.
        PitchReading(buf[0].toDouble(), buf[2].toDouble(), buf[3].toDouble(), buf[4] > 0.5f, buf[5] > 0.5f)
    }

    /** A steady stream of readings, one every [periodMs] — alternative to polling read(). */
    fun readings(periodMs: Long = 33): Flow<PitchReading> = flow {
        // Never completes on its own. Cancelling the collector ends it, with delay as the
        // cancellation point.
        while (true) {
            emit(read())
            delay(periodMs)
        }
    }

    /** Copies the most recent input samples into [out]. False if fewer than out.size were available. */
    fun readRecent(out: FloatArray): Boolean =
        backend.readRecent(out, out.size) == out.size

    /** Live capture sample rate reported by the backend. */
    fun inputSampleRate(): Int = backend.inputSampleRate()

    /** Sets the noise gate level, in dB. */
    fun setNoiseFloorDb(db: Double) = backend.setNoiseFloorDb(db.toFloat())

    // --- Metronome ---

    /** Starts the metronome. Returns null on success, else an [AppError]. */
    fun startMetronome(bpm: Int, beatsPerBar: Int, accent: Boolean): AppError? {
        // Bpm reaches the backend as a float, so this facade only ever passes whole beats per
        // minute.
        val code = backend.startMetronome(bpm.toFloat(), beatsPerBar, accent)
        return if (code == 0) null else ErrorCodes.streamFailed(code)
    }

    fun setBpm(bpm: Int) = backend.setBpm(bpm.toFloat())

    fun stopMetronome() = backend.stopMetronome()

    /** The metronome's current beat index as reported by the backend. */
    fun currentBeat(): Long = backend.currentBeat()

    // --- Latency test ---

    /** Starts a one-shot latency measurement; poll [latencyResultMs]. Returns null when started. */
    fun startLatencyTest(): AppError? {
        val code = backend.startLatencyTest()
        return if (code == 0) null else ErrorCodes.streamFailed(code)
    }

    /** Result of the last [startLatencyTest], in ms. */
    fun latencyResultMs(): Float = backend.latencyResultMs()
}
