/*
 * Each skill carries a key string, a display label, a one-line blurb and a mic flag.
 */
package com.welneria.guitarnoodle.engines

/** The five skills the Ear Gym trains. */
enum class EarSkill(val key: String, val label: String, val blurb: String, val mic: Boolean) {
    /**
     * Mic is true only here and for INTERVAL_ECHO, the two skills whose blurbs ask the player to
     * play a note.
     */
    PITCH_MATCH("ear:pitch", "Match the pitch", "Hear a note, find it on your guitar", mic = true),
    INTERVAL_ID("ear:intervals", "Name the interval", "How far apart are the two notes?", mic = false),
    INTERVAL_ECHO("ear:echo", "Play the interval", "Hear two notes, play the second one", mic = true),
    CHORD_QUALITY("ear:chords", "Chord colour", "Major, minor, 7th, sus and more", mic = false),
    PROGRESSION("ear:progressions", "Hear the numbers", "Name the chord progression", mic = false),
}
