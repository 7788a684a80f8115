package com.welneria.guitarnoodle.songs

/** Audio output for the song player: PCM in, play/stop out. */
interface PcmPlayer {
    /** Play [pcm] at [sampleRate]; [loop] repeats it. */
    fun play(pcm: ShortArray, sampleRate: Int, loop: Boolean)
    /**
     * PlaybackController calls this before every restart and on stop(), even when nothing is
     * playing.
     */
    fun stop()
}
