/*
 * Implements AudioBackend by forwarding each call unchanged to the matching external function on
 * NativeAudio. Its first call therefore initialises that object, which loads the native library.
 */
package com.welneria.guitarnoodle.audio

/** The real backend — a thin Kotlin-side adapter over the native engine (see [NativeAudio]). */
object NativeBackend : AudioBackend {
    /**
     * The Int results of the start calls come straight from native code with no translation.
     */
    override fun startInput(): Int = NativeAudio.startInput()
    override fun stopInput() = NativeAudio.stopInput()
    override fun startMetronome(bpm: Float, beatsPerBar: Int, accent: Boolean): Int =
        NativeAudio.startMetronome(bpm, beatsPerBar, accent)
    override fun stopMetronome() = NativeAudio.stopMetronome()
    override fun setBpm(bpm: Float) = NativeAudio.setBpm(bpm)
    override fun currentBeat(): Long = NativeAudio.currentBeat()
    override fun readPitch(out: FloatArray) = NativeAudio.readPitch(out)
    override fun readRecent(out: FloatArray, n: Int): Int = NativeAudio.readRecent(out, n)
    override fun setNoiseFloorDb(db: Float) = NativeAudio.setNoiseFloorDb(db)
    override fun inputSampleRate(): Int = NativeAudio.inputSampleRate()
    override fun startLatencyTest(): Int = NativeAudio.startLatencyTest()
    override fun latencyResultMs(): Float = NativeAudio.latencyResultMs()
}
