package com.welneria.guitarnoodle.theory

import java.util.Locale

/** The circle of fifths, key signatures and diatonic chord construction. */
object Circle {

    /* Circle positions 0–11 clockwise; position + 1 is a fifth up. major/minor are the key and its
     * relative minor, alt* their enharmonic spellings, sharps the key-signature count (negative = flats). */
    val KEYS: List<CircleKey> = listOf(
        CircleKey(0, "C", null, "A", null, 0),
        CircleKey(1, "G", null, "E", null, 1),
        CircleKey(2, "D", null, "B", null, 2),
        CircleKey(3, "A", null, "F#", null, 3),
        CircleKey(4, "E", null, "C#", null, 4),
        CircleKey(5, "B", "Cb", "G#", "Ab", 5),
        CircleKey(6, "F#", "Gb", "D#", "Eb", 6),
        CircleKey(7, "Db", "C#", "Bb", "A#", -5),
        CircleKey(8, "Ab", null, "F", null, -4),
        CircleKey(9, "Eb", null, "C", null, -3),
        CircleKey(10, "Bb", null, "G", null, -2),
        CircleKey(11, "F", null, "D", null, -1),
    )

    /** The natural note letters. */
    private val LETTERS = "CDEFGAB"

    /** The key at a circle position; positions wrap around modulo 12. */
    fun key(position: Int): CircleKey = KEYS[((position % 12) + 12) % 12]

    /** One step clockwise / counter-clockwise around the circle. */
    fun fifthUp(position: Int) = key(position + 1)
    fun fifthDown(position: Int) = key(position - 1)

    /** Circle position of a major or minor key name, including enharmonic spellings; null if unknown. */
    fun positionOfMajor(name: String) = KEYS.firstOrNull { it.major == name || it.altMajor == name }?.position
    fun positionOfMinor(name: String) = KEYS.firstOrNull { it.minor == name || it.altMinor == name }?.position

    /** Order in which sharps and flats are added to a key signature. */
    private val SHARP_ORDER: List<String> = listOf("F", "C", "G", "D", "A", "E", "B")
    private val FLAT_ORDER: List<String> = listOf("B", "E", "A", "D", "G", "C", "F")

    /**
     * Counts above seven still give seven accidentals, since take stops at the list's end; e.g. 3
     * gives F# C# G#, and -2 gives Bb Eb.
     */
    fun signature(sharps: Int): List<String> = when {
        sharps > 0 -> SHARP_ORDER.take(sharps).map { "${it}#" }
        sharps < 0 -> FLAT_ORDER.take(-sharps).map { "${it}b" }
        else -> emptyList()
    }

    /**
     * E.g. -1 gives "1 flat: Bb", and 2 gives "2 sharps: F# C#".
     */
    fun signatureText(sharps: Int): String = when {
        sharps == 0 -> "no sharps or flats"
        sharps > 0 -> "$sharps sharp${if (sharps == 1) "" else "s"}: ${signature(sharps).joinToString(" ")}"
        else -> "${-sharps} flat${if (sharps == -1) "" else "s"}: ${signature(sharps).joinToString(" ")}"
    }

    /** Sharp count (negative = flats) for a major key name, including enharmonic spellings; null if unknown. */
    fun sharpsForMajor(name: String): Int? {
        // Primary spellings are searched first, so a name that is some key's major never resolves
        // to another key's alternate spelling.
        val k = KEYS.firstOrNull { it.major == name } ?: KEYS.firstOrNull { it.altMajor == name }
            ?: return null
        // An enharmonic spelling counts from the other side of the circle, e.g. Cb major is 5 - 12 = -7 (seven flats).
        return if (k.altMajor == name) { if (k.sharps > 0) k.sharps - 12 else k.sharps + 12 } else k.sharps
    }

    /** Semitone offsets of the major and natural-minor scale degrees. */
    private val MAJOR_SEMIS = listOf(0, 2, 4, 5, 7, 9, 11)   // I II III IV V VI VII
    private val MINOR_SEMIS = listOf(0, 2, 3, 5, 7, 8, 10)    // i ii III iv v VI VII

    private fun scaleNotes(tonic: String, semis: List<Int>): List<String> = semis.mapIndexed { i, s ->
        Spelling.note(tonic, Tone(s, i + 1))            // scale degrees are 1-based
    }

    fun majorScale(tonic: String): List<String> = scaleNotes(tonic, MAJOR_SEMIS)
    fun minorScale(tonic: String): List<String> = scaleNotes(tonic, MINOR_SEMIS)

    /** Diatonic triads (or sevenths) for a major or minor key. */
    fun chordsInKey(tonic: String, minor: Boolean, sevenths: Boolean = false): List<DegreeChord> {
        val s = if (minor) minorScale(tonic) else majorScale(tonic)
        return s.indices.map { i ->
            val root = s[i]
            val rp = Spelling.pcOf(root)
            // Indices wrap modulo 7 so upper degrees stack thirds past the octave, e.g. the third
            // of VI is the tonic; floorMod keeps the interval in 0-11 when that note's pitch class
            // is below the root's.
            val thirdSemis = Math.floorMod(Spelling.pcOf(s[(i + 2) % 7]) - rp, 12)   // third  vs root (0-11)
            val fifthSemis = Math.floorMod(Spelling.pcOf(s[(i + 4) % 7]) - rp, 12)   // fifth  vs root
            val seventhSemis = Math.floorMod(Spelling.pcOf(s[(i + 6) % 7]) - rp, 12)   // seventh vs root
            val quality = when {
                !sevenths && thirdSemis == 4 && fifthSemis == 7 -> "major"
                !sevenths && thirdSemis == 3 && fifthSemis == 7 -> "minor"
                !sevenths && thirdSemis == 3 && fifthSemis == 6 -> "dim"
                sevenths && thirdSemis == 4 && fifthSemis == 7 && seventhSemis == 11 -> "maj7"
                sevenths && thirdSemis == 4 && fifthSemis == 7 && seventhSemis == 10 -> "7"
                sevenths && thirdSemis == 3 && fifthSemis == 7 && seventhSemis == 10 -> "m7"
                sevenths && thirdSemis == 3 && fifthSemis == 6 && seventhSemis == 10 -> "m7b5"
                sevenths && thirdSemis == 3 && fifthSemis == 7 && seventhSemis == 11 -> "mMaj7"
                sevenths && thirdSemis == 4 && fifthSemis == 8 && seventhSemis == 11 -> "maj7"
                else -> "major"
            }
            // Every quality string above must be a known ChordKinds id, or the !! throws.
            val kind = ChordKinds.byId(quality)!!
            val numeral = (ROMAN[i].let { if (quality in setOf("minor","dim","m7","m7b5","mMaj7")) it.lowercase(Locale.ROOT) else it })
            val dimMark = if (quality == "dim" || quality == "m7b5") "°" else ""
            val seventhSuffix = when {
                !sevenths -> ""
                // E.g. in C major with sevenths: Imaj7, ii7, V7, vii°7.
                quality in setOf("7","m7","maj7","mMaj7","m7b5") -> if (quality == "maj7") "maj7" else "7"
                else -> ""
            }
            // Function depends on the degree index alone, so minor keys get the same mapping:
            // degrees 1, 3, 6 tonic; 2, 4 subdominant; 5, 7 dominant.
            val function = when (i) {
                0 -> Function.TONIC
                1 -> Function.SUBDOMINANT
                2 -> Function.TONIC
                3 -> Function.SUBDOMINANT
                5 -> Function.TONIC
                else -> Function.DOMINANT
            }
            DegreeChord(i + 1, numeral + dimMark + seventhSuffix, root + kind.suffix, root, kind, ChordSpec(root, kind).notes,
                function)
        }
    }

    private val ROMAN = listOf("I", "II", "III", "IV", "V", "VI", "VII")

    /** Relative minor of a major tonic = the diatonic vi (6th degree). */
    fun relativeMinor(majorTonic: String): String = majorScale(majorTonic)[5]
}
