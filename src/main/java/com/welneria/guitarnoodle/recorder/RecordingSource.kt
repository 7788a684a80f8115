package com.welneria.guitarnoodle.recorder

import com.welneria.guitarnoodle.health.AppError

/**
 * A source of raw PCM for the recorder.
 *
 * The real [MicSource] feeds it the microphone; another implementation can feed it whatever audio
 * it needs via [RecordingSources.factory].
 */
interface RecordingSource {
    /** The rate [read] delivers audio at. */
    val sampleRate: Int

    /** Begin capturing, or say why it can't. */
    fun start(): AppError?

    /** Stop capturing. */
    fun stop()

    /** Return the next chunk of audio. Null means capture has ended. */
    fun read(): ShortArray?
}
