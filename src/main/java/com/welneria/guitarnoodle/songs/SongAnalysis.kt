package com.welneria.guitarnoodle.songs

/** A song's key analysis: the key and its relative, the chords as numerals and
 *  names, the suggested solo scale, and the notes used. */
data class SongAnalysis(
    val tonicPc: Int,
    val minor: Boolean,
    val keyName: String,
    val relativeName: String,
    val sure: Boolean,
    val numerals: List<String?>,      // the chords as numerals
    val progression: List<String>,    // the chord loop, as numerals
    val outsiders: List<String>,
    val form: List<String>,
    val soloScaleName: String,        // the suggested solo scale
    val soloScaleNotes: List<String>,
    val why: String,
    val notesUsed: List<String>,
)
