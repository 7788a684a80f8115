package com.welneria.guitarnoodle.songs

/** A transcription plus what the transcriber had to guess. */
data class TranscribedSong(
    val song: Song,
    /** Number of notes the transcriber dropped. */
    val dropped: Int,
    /** True when the tempo was estimated rather than read from the input. */
    val estimatedTempo: Boolean,
)
