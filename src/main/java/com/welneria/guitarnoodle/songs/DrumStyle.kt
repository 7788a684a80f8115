package com.welneria.guitarnoodle.songs

/** The procedural drum pattern [SongSynth] lays under a song (NONE = no drums). */
enum class DrumStyle(val label: String) {
    NONE("No drums"), ROCK("Rock"), BALLAD("Ballad"), SHUFFLE("Shuffle")
}
