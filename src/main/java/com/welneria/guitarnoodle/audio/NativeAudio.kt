package com.welneria.guitarnoodle.audio

/**
 * JNI bridge to the native audio engine. The native library and the package names of these
 * externals MUST line up — libgnaudio.so + Java_com_welneria_guitarnoodle_audio_NativeAudio_*.
 */
object NativeAudio {
    init {
        // Runs on first use of NativeAudio; a missing library throws there. Renaming this object
        // or its package breaks every JNI symbol lookup.
        System.loadLibrary("gnaudio")
    }

    // --- input + pitch ------------------------------------------------------------------------
    external fun startInput(): Int
    external fun stopInput()
    external fun readPitch(out: FloatArray)

    // --- metronome ----------------------------------------------------------------------------
    external fun startMetronome(bpm: Float, beatsPerBar: Int, accent: Boolean): Int
    external fun stopMetronome()
    external fun setBpm(bpm: Float)
    external fun currentBeat(): Long

    // --- raw input ----------------------------------------------------------------------------
    external fun readRecent(out: FloatArray, n: Int): Int
    external fun setNoiseFloorDb(db: Float)
    external fun inputSampleRate(): Int

    // --- audio latency test -------------------------------------------------------------------
    external fun startLatencyTest(): Int
    external fun latencyResultMs(): Float
}
