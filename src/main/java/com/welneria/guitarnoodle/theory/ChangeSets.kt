/*
 * Holds a fixed catalogue of chord progressions written as Roman numerals and turns any of them
 * into real chord names for a chosen key. For each numeral, chords parses it with NUMERAL, turns
 * it into a scale degree through DEGREE, and adds that degree's semitone offset from the major or
 * minor scale list to the tonic, shifting by a flat or sharp if one is given. It then spells the
 * root with SongDoctor, using one flats-or-sharps choice for the whole key. The numeral's case
 * decides minor quality, and a trailing 7 marks a dominant seventh. keyName spells the key itself
 * by the same rule.
 */
package com.welneria.guitarnoodle.theory

import com.welneria.guitarnoodle.songs.SongDoctor

object ChangeSets {

    /**
     * Entries are grouped by minorKey, and byId matches ids exactly, so each id must be unique for
     * every entry to be reachable.
     */
    val ALL: List<ChangeSet> = listOf(
        // ── Major keys ──────────────────────────────────────────────────────
        ChangeSet("1-4-5", listOf("I","IV","V"), false,
            "The three chords behind thousands of songs.", "Twist and Shout, La Bamba, Wild Thing"),
        ChangeSet("1-5-4", listOf("I","V","IV"), false,
            "Rock and country: home, tension, away.", "Sweet Child o' Mine (verse feel), Free Fallin'"),
        ChangeSet("1-4-1-5", listOf("I","IV","I","V"), false,
            "A steady folk and country loop.", "Folsom Prison Blues (feel), Wagon Wheel (parts)"),
        ChangeSet("1-4-5-4", listOf("I","IV","V","IV"), false,
            "The garage-rock classic.", "Louie Louie, Wild Thing"),
        ChangeSet("1-4-5-1", listOf("I","IV","V","I"), false,
            "The full cadence: leave home and come back.", "Hymns, folk songs, the end of most songs"),
        ChangeSet("1-5-6-4", listOf("I","V","vi","IV"), false,
            "The most-used pop progression there is.", "Let It Be, No Woman No Cry, Someone Like You"),
        ChangeSet("6-4-1-5", listOf("vi","IV","I","V"), false,
            "The same four chords, starting on the sad one.", "Despacito, Numb, many pop-punk songs"),
        ChangeSet("1-6-4-5", listOf("I","vi","IV","V"), false,
            "The fifties progression.", "Stand By Me, Every Breath You Take"),
        ChangeSet("4-1-5-6", listOf("IV","I","V","vi"), false,
            "Pop with a lift on the first chord.", "Zombie (feel), many modern ballads"),
        ChangeSet("1-6-2-5", listOf("I","vi","ii","V"), false,
            "The classic turnaround.", "Heart and Soul, Blue Moon"),
        ChangeSet("1-5-6-3", listOf("I","V","vi","iii"), false,
            "The start of Pachelbel's Canon.", "Canon in D, Basket Case"),
        ChangeSet("1-b7-4-1", listOf("I","bVII","IV","I"), false,
            "Mixolydian rock: a flat-7 chord.", "Sweet Home Alabama, Sympathy for the Devil"),
        ChangeSet("2-5-1", listOf("ii","V7","I"), false,
            "The most important move in jazz.", "Autumn Leaves, countless standards"),
        ChangeSet("12bar-3", listOf("I7","IV7","V7"), false,
            "Three-chord blues with sevenths.", "Johnny B. Goode, Hound Dog"),
        ChangeSet("12bar-4", listOf("I7","IV7","I7","V7"), false,
            "The heart of a twelve-bar blues.", "Every blues you've heard"),

        // ── Minor keys ──────────────────────────────────────────────────────
        ChangeSet("m-1-4-5", listOf("i","iv","v"), true,
            "Minor three-chord: dark and simple.", "Many folk and rock songs"),
        ChangeSet("m-1-4-5M", listOf("i","iv","V"), true,
            "With a major V so the ending pulls home.", "Black Magic Woman (feel), Spanish folk"),
        ChangeSet("m-1-7-6-7", listOf("i","VII","VI","VII"), true,
            "A driving minor rock loop.", "All Along the Watchtower, Kashmir (feel)"),
        ChangeSet("m-1-6-3-7", listOf("i","VI","III","VII"), true,
            "Minor pop: the same chords as the major axis, shifted.", "Many pop and EDM songs"),
        ChangeSet("m-1-7-6-5", listOf("i","VII","VI","V"), true,
            "The Andalusian cadence: flamenco and rock.", "Hit the Road Jack, Asturias (Leyenda), Smooth"),
        ChangeSet("m-1-4-7-3", listOf("i","iv","VII","III"), true,
            "A longer minor sweep.", "Stairway to Heaven (feel), Losing My Religion"),
        ChangeSet("m-1-6-7", listOf("i","VI","VII"), true,
            "Three minor-key chords that rise.", "Many rock and metal songs"),
        ChangeSet("m-1-5-7-4", listOf("i","V","VII","IV"), true,
            "Minor with major V and IV: the Hotel California turn.", "Hotel California (opening four chords)"),
        ChangeSet("m-1-4-1-5", listOf("i","iv","i","V"), true,
            "Minor blues: home, away, home, tension.", "The Thrill Is Gone, Black Magic Woman"),
    )

    /**
     * Returns null when no id matches; if two entries shared an id, the earlier one in ALL would
     * win.
     */
    fun byId(id: String): ChangeSet? = ALL.firstOrNull { it.id == id }
    /**
     * Keeps the order of ALL, so major or minor sets come out in the order they are listed above.
     */
    fun forKeyMode(minor: Boolean): List<ChangeSet> = ALL.filter { it.minorKey == minor }

    /**
     * Builds the actual chord names for this set in a given key, spelled with the
     * flats-or-sharps convention of that key. `tonicPc` 0 = C.
     */
    fun chords(set: ChangeSet, tonicPc: Int): List<RealChord> {
        // The spelling depends only on the key, so every chord in the set uses the same accidental
        // style, borrowed chords such as bVII included.
        val flats = SongDoctor.usesFlats(tonicPc.mod(12), set.minorKey)
        return set.numerals.map { numeral ->
            val m = NUMERAL.matchEntire(numeral) ?: error("bad numeral $numeral")
            // An absent optional group yields an empty string in groupValues, so "" here means a
            // natural degree.
            val accidental = m.groupValues[1]
            val roman = m.groupValues[2]
            val seventh = m.groupValues[3] == "7"
            val lowerRoman = roman.lowercase()
            val scale = if (set.minorKey) MINOR_OFFSETS else MAJOR_OFFSETS
            // Example: C major (tonicPc 0) and "bVII" gives degree index 6, offset 11, minus 1,
            // which is 10. The mod keeps the result in 0..11 even when the sum is negative.
            val pc = (tonicPc + scale[DEGREE.getValue(lowerRoman)]
                + (if (accidental == "b") -1 else if (accidental == "#") 1 else 0)).mod(12)
            // Case alone sets quality, whatever the key. In A minor (9), "V" gives 9 + 7 = 16, mod
            // 12 = 4, which is an E major chord, not minor.
            val minorQuality = roman[0].isLowerCase()
            // 0 = major, 1 = minor, 2 = dominant seventh
            val quality = when {
                // Minor is checked first, so a lowercase numeral with a 7 such as "ii7" comes out
                // as a plain minor chord without the 7.
                minorQuality -> 1
                seventh -> 2
                else -> 0
            }
            val suffix = when (quality) {
                1 -> "m"
                2 -> "7"
                else -> ""
            }
            RealChord(SongDoctor.noteName(pc, flats) + suffix, pc, quality)
        }
    }

    /**
     * Uses the same flats rule as chords, so the key name and its chord names share one spelling.
     */
    fun keyName(tonicPc: Int, minor: Boolean): String =
        SongDoctor.noteName(tonicPc, SongDoctor.usesFlats(tonicPc.mod(12), minor)) +
            (if (minor) " minor" else " major")

    /**
     * These are semitone distances from the tonic to the seven degrees of the major and natural
     * minor scales, indexed by DEGREE.
     */
    private val MAJOR_OFFSETS = listOf(0, 2, 4, 5, 7, 9, 11)
    private val MINOR_OFFSETS = listOf(0, 2, 3, 5, 7, 8, 10)
    private val DEGREE = mapOf("i" to 0, "ii" to 1, "iii" to 2, "iv" to 3, "v" to 4, "vi" to 5, "vii" to 6)
    /**
     * Group 1 is an optional flat or sharp, group 2 is the numeral in either case, and group 3 is
     * an optional 7.
     */
    private val NUMERAL = Regex("^(b|#)?(VII|VI|IV|V|III|II|I|vii|vi|iv|v|iii|ii|i)(7)?$")
}
