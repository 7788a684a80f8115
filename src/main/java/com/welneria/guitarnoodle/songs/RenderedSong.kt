package com.welneria.guitarnoodle.songs

/**
 * Rendered PCM plus the tempo and position mapping between seconds in the
 * buffer and song quarter-notes.
 */
class RenderedSong(
    val pcm: ShortArray,
    val sampleRate: Int,
    val secPerQ: Double,
    val countInQ: Double,
    val startQ: Double,   // first rendered bar's quarter-note on the timeline
    val endQ: Double,     // end of the last rendered bar
) {
    /**
     * E.g. 88,200 samples at 44,100 Hz gives 2.0 s. This includes the count-in.
     */
    val durationSec: Double get() = pcm.size / sampleRate.toDouble()

    /** Song quarter-note at [sec] into the buffer (count-in lies before [startQ]). */
    fun songQAt(sec: Double): Double = startQ + sec / secPerQ - countInQ

    /** Seconds into the buffer of song quarter-note [q]. */
    fun secAtSongQ(q: Double): Double = (q - startQ + countInQ) * secPerQ
}
