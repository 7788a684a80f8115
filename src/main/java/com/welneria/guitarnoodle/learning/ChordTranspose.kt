package com.welneria.guitarnoodle.learning

import com.welneria.guitarnoodle.songs.SongDoctor

/**
 * Moves a chord name by N semitones. Only the leading root (and a slash bass) is rewritten, so suffixes
 * ("Cmaj7") and minor markers ("Am") are kept verbatim.
 */
object ChordTranspose {

    private val SHARP = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    private val FLAT = listOf("C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B")
    private val PC = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11)

    /** Pitch class of a root spelling, or null when it is not a root at all. */
    private fun pcOf(note: String): Int? {
        // Only an uppercase A–G root is recognised, and characters after the accidental are
        // ignored.
        val base = PC[note.firstOrNull() ?: return null] ?: return null
        val accidental = when (note.getOrNull(1)) { '#' -> 1; 'b' -> -1; else -> 0 }
        // Wraps edge spellings: "Cb" gives 11 and "B#" gives 0.
        return Math.floorMod(base + accidental, 12)
    }

    /** [name] moved by [semis]. [flats] picks the sharp/flat spelling; returns the input unchanged when its
     *  leading root is not a recognised note. Both slash halves move; an unrecognised bass is dropped. */
    fun chord(name: String, semis: Int, flats: Boolean): String {
        val slash = name.substringBefore('/')
        val bass = name.substringAfter('/', "")
        val rootLen = if (slash.length > 1 && (slash[1] == '#' || slash[1] == 'b')) 2 else 1
        val basePc = pcOf(slash.take(rootLen)) ?: return name
        val table = if (flats) FLAT else SHARP
        // For example, "Am7" up 3 with sharps: 9 + 3 wraps to 0, giving "Cm7". Negative shifts
        // wrap the same way.
        val out = table[Math.floorMod(basePc + semis, 12)] + slash.drop(rootLen)
        if (bass.isEmpty()) return out
        // A bass with trailing text, such as "Gm", moves as its note only and loses the rest.
        val bassPc = pcOf(bass) ?: return out
        // The bass moves too and uses the same sharp/flat table as the root.
        return "$out/${table[Math.floorMod(bassPc + semis, 12)]}"
    }

    fun chords(list: List<String>, semis: Int, flats: Boolean): List<String> =
        list.map { chord(it, semis, flats) }

    /** Whether a tonic is spelled with flats, as decided by [SongDoctor.usesFlats]. */
    fun useFlats(tonicPc: Int, minor: Boolean): Boolean = SongDoctor.usesFlats(Math.floorMod(tonicPc, 12), minor)

    /** The semitone offset that takes [fromPc] to [toPc], kept in -5..6 so a shift reads as "+2", not "-10". */
    fun interval(fromPc: Int, toPc: Int): Int {
        // From 11 to 1, floorMod(-10, 12) = 2, so +2. From 0 to 7 gives 7, which is returned as
        // -5.
        val up = Math.floorMod(toPc - fromPc, 12)
        return if (up > 6) up - 12 else up
    }
}
