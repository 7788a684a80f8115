package com.welneria.guitarnoodle.recorder

/**
 * How a recording gets its audio. Defaults to the real [MicSource]; replace [factory] to feed the
 * recorder from another [RecordingSource].
 */
object RecordingSources {
    /**
     * Volatile so a factory swapped on one thread is seen by other threads that read it.
     */
    @Volatile
    var factory: () -> RecordingSource = { MicSource() }
}
