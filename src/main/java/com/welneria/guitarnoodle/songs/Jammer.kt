package com.welneria.guitarnoodle.songs

/**
 * Jam mode: turn a key + progression into a backing track, pick barre
 * chord shapes for each change, and hand back a scale for a solo.
 *
 * Every step is a semitone offset from the tonic plus a chord quality,
 * so the same progression works in any key.
 */

object Jammer {

    enum class Q(val suffix: String) {
        MAJOR(""), MINOR("m"), DOM7("7"), MIN7("m7"), MAJ7("maj7")
    }

    data class Step(val semis: Int, val quality: Q)

    data class Progression(
        val id: String,
        val label: String,
        val feel: String,
        /** Semitone offset from the tonic, and which chord sits there. */
        val steps: List<Step>,
        /** Only offer it for this key flavour. null = both. */
        val minorKey: Boolean?,
    )

    private fun major(s: Int) = Step(s, Q.MAJOR)
    private fun minor(s: Int) = Step(s, Q.MINOR)
    private fun dom7(s: Int) = Step(s, Q.DOM7)

    /** The progressions on offer. */
    val PROGRESSIONS = listOf(
        Progression("pop", "Pop: I V vi IV", "The four chords of a thousand songs",
            listOf(major(0), major(7), minor(9), major(5)), false),
        Progression("folk", "Folk: I IV I V", "Campfire. Easy to solo over",
            listOf(major(0), major(5), major(0), major(7)), false),
        Progression("rock", "Rock: I IV V IV", "Classic three-chord rock",
            listOf(major(0), major(5), major(7), major(5)), false),
        Progression("sad", "Sad pop: vi IV I V", "Starts on the minor chord",
            listOf(minor(9), major(5), major(0), major(7)), false),
        Progression("jazz", "Jazz: ii V I", "The most important move in jazz",
            listOf(Step(2, Q.MIN7), dom7(7), Step(0, Q.MAJ7), Step(0, Q.MAJ7)), false),
        Progression("blues", "12-bar blues", "Every blues song ever",
            // bar by bar from the tonic: I I I I, IV IV, I I, V IV, I V
            listOf(dom7(0), dom7(0), dom7(0), dom7(0),
                   dom7(5), dom7(5), dom7(0), dom7(0),
                   dom7(7), dom7(5), dom7(0), dom7(7)), null),
        Progression("minor-groove", "Minor groove: i bVII bVI bVII", "Dark and driving",
            listOf(minor(0), major(10), major(8), major(10)), true),
        Progression("andalusian", "Andalusian: i bVII bVI V", "Flamenco, and a lot of rock",
            listOf(minor(0), major(10), major(8), major(7)), true),
        Progression("minor-blues", "Minor: i iv v i", "Moody and simple",
            listOf(minor(0), minor(5), minor(7), minor(0)), true),
    )

    /**
     * A progression with a null minorKey, the blues here, appears for both major and minor keys.
     */
    fun progressionsFor(minor: Boolean) = PROGRESSIONS.filter { it.minorKey == null || it.minorKey == minor }

    // --- Keeping the chord in your hand ----------------------------------

    /** String numbers, and frets relative to the barre. */
    private val E_SHAPE = mapOf(
        Q.MAJOR to listOf(6 to 0, 5 to 2, 4 to 2, 3 to 1, 2 to 0, 1 to 0),
        Q.MINOR to listOf(6 to 0, 5 to 2, 4 to 2, 3 to 0, 2 to 0, 1 to 0),
        Q.DOM7 to listOf(6 to 0, 5 to 2, 4 to 0, 3 to 1, 2 to 0, 1 to 0),
        Q.MIN7 to listOf(6 to 0, 5 to 2, 4 to 0, 3 to 0, 2 to 0, 1 to 0),
        Q.MAJ7 to listOf(6 to 0, 5 to 2, 4 to 1, 3 to 1, 2 to 0, 1 to 0),
    )
    private val A_SHAPE = mapOf(
        Q.MAJOR to listOf(5 to 0, 4 to 2, 3 to 2, 2 to 2, 1 to 0),
        Q.MINOR to listOf(5 to 0, 4 to 2, 3 to 2, 2 to 1, 1 to 0),
        Q.DOM7 to listOf(5 to 0, 4 to 2, 3 to 0, 2 to 2, 1 to 0),
        Q.MIN7 to listOf(5 to 0, 4 to 2, 3 to 0, 2 to 1, 1 to 0),
        Q.MAJ7 to listOf(5 to 0, 4 to 2, 3 to 1, 2 to 2, 1 to 0),
    )

    /**
     * The barre chord for a root: an E shape or an A shape, whichever
     * sits lower on the neck.
     */
    fun shape(rootPc: Int, q: Q): List<TabNote> {
        // Fret on the 6th (E) and 5th (A) strings for this root, then take
        // whichever is lower up the neck.
        val eFret = Math.floorMod(rootPc - 4, 12)   // low E is MIDI 40
        val aFret = Math.floorMod(rootPc - 9, 12)   // A is MIDI 45
        // The two frets always differ by 5 mod 12, so they never tie. C (0) gives E fret 8 and A
        // fret 3, so it takes the A shape at fret 3; G (7) gives E fret 3 and A fret 10, so it
        // takes the E shape at fret 3.
        val (shapeMap, barreFret) = if (eFret <= aFret)
            E_SHAPE.getValue(q) to eFret else A_SHAPE.getValue(q) to aFret
        return shapeMap.map { (string, rel) -> TabNote(string, barreFret + rel) }
    }

    fun chordName(rootPc: Int, q: Q, flats: Boolean): String =
        SongDoctor.noteName(rootPc, flats) + q.suffix

    // --- Building the song -----------------------------------------------

    /** How each bar is played: strummed, folk strum, or picked. */
    enum class Style(val label: String) { STRUM("Strum"), FOLK("Folk strum"), ARPEGGIO("Picked") }

    private fun barBeats(shape: List<TabNote>, style: Style): List<Beat> = when (style) {
        // Four quarter-note strums, each sounding the whole shape.
        Style.STRUM -> (0 until 4).map { Beat(it.toDouble(), 1.0, shape) }
        Style.FOLK -> {
            val at = listOf(0.0, 1.0, 1.5, 2.5, 3.0, 3.5)
            val dur = listOf(1.0, 0.5, 1.0, 0.5, 0.5, 0.5)
            val accent = setOf(1.5, 3.5)
            // Accented hits play only the last four entries, the four highest strings, since
            // shapes list strings from low to high. Offsets plus durations tile exactly 0 to 4
            // beats.
            at.indices.map { Beat(at[it], dur[it], if (at[it] in accent) shape.takeLast(shape.size.coerceAtMost(4)) else shape) }
        }
        Style.ARPEGGIO -> {
            // Eight eighth notes fill the four beats, one string each, indexed into the shape's
            // string order (index 0 is the root string). The coerce keeps the index inside shapes
            // shorter than five notes; both barre shapes here have at least five.
            listOf(0, 2, 3, 2, 4, 3, 2, 3).mapIndexed { i, s -> Beat(i * 0.5, 0.5, listOf(shape[s.coerceAtMost(shape.lastIndex)])) }
        }
    }

    /**
     * A backing track: each step of the progression becomes one bar, and
     * the whole progression is played [repeats] times.
     */
    fun build(tonicPc: Int, minor: Boolean, prog: Progression, style: Style, bpm: Int, repeats: Int = 1): Song {
        // Throws IllegalArgumentException before any bars are built.
        require(bpm in 40..220) { "bpm out of range" }
        // Flats are chosen once per key, so every chord name in the track shares one spelling.
        val flats = SongDoctor.usesFlats(tonicPc, minor)
        val bars = buildList {
            // A repeat count of zero or less still yields one pass through the progression.
            repeat(repeats.coerceAtLeast(1)) {
                for (step in prog.steps) {
                    // floorMod keeps the root in 0..11, so A (9) plus 7 gives 4, not 16.
                    val pc = Math.floorMod(tonicPc + step.semis, 12)
                    add(Bar(barBeats(shape(pc, step.quality), style), chordName(pc, step.quality, flats)))
                }
            }
        }
        val mode = if (minor) "minor" else "major"
        return Song(
            id = "jam",
            title = "Jam: ${SongDoctor.noteName(tonicPc, flats)} $mode · ${prog.label.substringBefore(':')}",
            tempo = bpm,
            source = "jam",
            bars = bars,
        )
    }

    // --- What to play over it --------------------------------------------

    /**
     * The pentatonic scale for a solo in this key: its name and its notes.
     */
    fun soloScale(tonicPc: Int, minor: Boolean): Pair<String, List<String>> {
        val flats = SongDoctor.usesFlats(tonicPc, minor)
        // Intervals are semitones above the tonic.
        val intervals = if (minor) listOf(0, 3, 5, 7, 10) else listOf(0, 2, 4, 7, 9)
        val name = SongDoctor.noteName(tonicPc, flats) + if (minor) " minor pentatonic" else " major pentatonic"
        val notes = intervals.map { SongDoctor.noteName(tonicPc + it, flats) }
        return name to notes
    }
}
