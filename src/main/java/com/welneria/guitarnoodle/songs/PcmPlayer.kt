package com.welneria.guitarnoodle.songs

/** Audio output for the song player: PCM in, play/stop out. */
interface PcmPlayer {
    /** Play [pcm] at [sampleRate]; [loop] repeats samples [loopStart] until [loopEnd] once it gets there. */
    fun play(pcm: ShortArray, sampleRate: Int, loop: Boolean, loopStart: Int = 0, loopEnd: Int = pcm.size)
    /**
     * PlaybackController calls this before every restart and on stop(), even when nothing is
     * playing.
     */
    fun stop()
}
