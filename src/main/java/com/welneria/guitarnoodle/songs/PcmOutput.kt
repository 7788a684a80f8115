package com.welneria.guitarnoodle.songs

/** Replaceable factory for the [PcmPlayer] used by song playback. */
object PcmOutput {
    /**
     * Volatile, so a factory replaced on one thread is seen by playback created on another.
     */
    @Volatile var factory: () -> PcmPlayer = { AudioTrackPlayer() }
}
