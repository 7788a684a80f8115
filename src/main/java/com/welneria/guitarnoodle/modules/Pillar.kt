package com.welneria.guitarnoodle.modules

/** The four pillars of practice. Names are stored in the database and read from content JSON, so they must not change. */
enum class Pillar(val label: String, val blurb: String) {
    Technique("Technique", "Hands, timing and clean sound"),
    Repertoire("Repertoire", "Songs to learn and play through"),
    Ear("Ear", "Hear intervals, chords and rhythm"),
    Knowledge("Knowledge", "Theory, the fretboard and reading"),
}
