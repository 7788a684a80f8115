package com.welneria.guitarnoodle.learning

import com.welneria.guitarnoodle.songs.Bar
import com.welneria.guitarnoodle.songs.ChordSymbol
import com.welneria.guitarnoodle.songs.Song
import com.welneria.guitarnoodle.songs.SongAnalysis
import com.welneria.guitarnoodle.songs.SongDoctor

/**
 * Turns chord text into a list of recognised chords plus the tokens that were not recognised.
 * Tolerant on purpose: it filters out non-chord scraps rather than validating music theory.
 */
object ChordText {

    /** Root names with their pitch classes: `ROOTS[i]` has pitch class i. */
    val ROOTS: List<Pair<String, Int>> = listOf(
        "C" to 0, "Db" to 1, "D" to 2, "Eb" to 3, "E" to 4,
        "F" to 5, "F#" to 6, "G" to 7, "Ab" to 8, "A" to 9, "Bb" to 10, "B" to 11,
    )

    /**
     * Runs of whitespace, commas, semicolons and bars separate tokens; '/' does not, so "C/G"
     * stays one token.
     */
    private val SPLIT = Regex("""[\s,;|]+""")

    // Root, optional quality and optional extension; the whole token must match.
    private val CHORD = Regex("""[A-G][#b]?(maj7|maj9|maj|min7|min|m7b5|m7|m9|m6|m|dim7|dim|aug|\+|M7|sus2|sus4|sus|add9|13|11|9|7|6|5)?(sus2|sus4|add9|b5|#5|b9|#9)?""")

    /**
     * Chords keep first-seen order, and each unrecognised token is reported once, also in
     * first-seen order.
     */
    fun parse(text: String): ChordParse {
        val chords = mutableSetOf<String>() // ordered + de-duplicated: a sheet repeats its vocabulary
        val dropped = mutableListOf<String>()
        for (tok in text.split(SPLIT)) {
            // Strips wrapping such as "(Am)", "[G]" or "*D*"; a token made only of these
            // characters ends up empty and is skipped.
            val t = tok.trim().trim('(', ')', '[', ']', '-', '*')
            when {
                t.isEmpty() -> continue
                t == "/" -> continue // bare separator
                // Rests / no-chord bars are skipped rather than reported as unrecognised.
                t.equals("N.C.", true) || t.equals("NC", true) -> continue
                // Tokens made only of digits, ':' and 'x' (tab frets, repeat flags, "x2" counts) are structure,
                // not chords, and are dropped silently.
                t.all { it.isDigit() || it == ':' || it == 'x' || it == 'X' } -> continue
            }
            val canon = canonical(t)
            if (canon != null) chords += canon else if (t !in dropped) dropped += t
        }
        return ChordParse(chords.toList(), dropped)
    }

    /**
     * Null for anything that is not a chord, including tokens that start with a digit or symbol.
     */
    fun canonical(tok: String): String? {
        if (tok.isEmpty() || !tok[0].isLetter()) return null
        // Capitalise the root ("cmaj7" → "Cmaj7"), then force the quality spellings lowercase.
        val candidate = tok[0].uppercaseChar() +
            tok.substring(1).replace("MAJ", "maj").replace("Maj", "maj").replace("MIN", "min")
                .replace("SUS", "sus").replace("DIM", "dim").replace("AUG", "aug")
        // With more than one slash, the bass keeps the rest ("G/B" from "C/G/B") and fails the
        // note check below.
        val bass = candidate.substringAfter('/', "")
        val root = candidate.substringBefore('/')
        // Both the regex and ChordSymbol.parse must accept the part before the slash.
        if (!CHORD.matches(root) || ChordSymbol.parse(root) == null) return null
        // The bass after a slash must be a plain note name (capitalised), otherwise the token is rejected.
        val fixedBass = if (bass.isNotEmpty()) bass[0].uppercaseChar() + bass.substring(1) else bass
        if (fixedBass.isNotEmpty() && !Regex("[A-G][#b]?").matches(fixedBass)) return null
        return if (fixedBass.isEmpty()) root else "$root/$fixedBass"
    }

    /** The chords joined with two spaces between them. */
    fun format(chords: List<String>): String = chords.joinToString("  ")

    /**
     * Key analysis of a chord list, reusing [SongDoctor] on a song with one bar per chord.
     * Returns null below two chords.
     */
    fun detectKey(chords: List<String>): SongAnalysis? {
        if (chords.size < 2) return null
        val bars = chords.map { Bar(emptyList(), it) }
        val song = Song("k", "k", bars = bars)
        return SongDoctor.analyze(song)
    }

    /**
     * Roman numeral for a chord under a pitch-class tonic and quality, via [SongDoctor.roman];
     * empty when the chord does not parse or has no numeral.
     */
    fun numeral(chord: String, tonicPc: Int, minor: Boolean): String {
        val symbol = ChordSymbol.parse(chord) ?: return ""
        return SongDoctor.roman(symbol, tonicPc, minor).orEmpty()
    }
}
