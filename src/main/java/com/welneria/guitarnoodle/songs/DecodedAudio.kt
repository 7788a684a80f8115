package com.welneria.guitarnoodle.songs

/** A decoded recording: mono samples in [-1, 1] at [sampleRate], as [AudioAnalyzer.analyze] reads them. */
class DecodedAudio(
    val pcm: FloatArray,
    val sampleRate: Int,
)
