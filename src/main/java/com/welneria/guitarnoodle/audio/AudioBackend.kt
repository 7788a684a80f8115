package com.welneria.guitarnoodle.audio

/**
 * The native operations [AudioEngine] delegates to. [NativeBackend] is the default implementation;
 * another implementation can be swapped in through [AudioEngine.backend].
 */
interface AudioBackend {
    /**
     * Returns 0 on success; AudioEngine turns any other code into an error.
     */
    fun startInput(): Int
    fun stopInput()
    /**
     * Fills a six-slot array; AudioEngine reads slots 0, 2, 3, 4 and 5.
     */
    fun readPitch(out: FloatArray)
    fun inputSampleRate(): Int
    /**
     * Returns how many samples were copied into out.
     */
    fun readRecent(out: FloatArray, n: Int): Int
    fun setNoiseFloorDb(db: Float)
    fun startMetronome(bpm: Float, beatsPerBar: Int, accent: Boolean): Int
    fun setBpm(bpm: Float)
    fun stopMetronome()
    fun currentBeat(): Long
    fun startLatencyTest(): Int
    fun latencyResultMs(): Float
}
