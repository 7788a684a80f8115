/*
 * Holds the fixed list of scale types and the lookups built on it. Each entry carries an id, a
 * display name, a picker group, its tones, a short description and example uses. Callers find a
 * type with byId or byGroup, then pass it with a root name to notes here or to ScaleBoard.notes,
 * which both work from the type's tone list.
 */
package com.welneria.guitarnoodle.theory

object ScaleCatalog {
    /**
     * Each pair in tonesOf is a semitone offset from the root, then a scale-degree number. Two
     * tones may share a degree: blues has 6 to 5 and 7 to 5. List order is kept by byGroup, so it
     * sets the order within each picker section. For example, blues over root A (pitch class 9)
     * gives pitch classes 9, 0, 2, 3, 4, 7 through floorMod(semis + 9, 12).
     */
    val ALL = listOf(
        ScaleType("major", "Major", ScaleGroup.ESSENTIAL,
            tonesOf(0 to 1, 2 to 2, 4 to 3, 5 to 4, 7 to 5, 9 to 6, 11 to 7),
            "Bright and settled: do-re-mi.", "Most pop, folk and country melodies"),
        ScaleType("minor", "Natural minor", ScaleGroup.ESSENTIAL,
            tonesOf(0 to 1, 2 to 2, 3 to 3, 5 to 4, 7 to 5, 8 to 6, 10 to 7),
            "Dark and serious.", "Rock, metal, ballads, film music"),
        ScaleType("majorpent", "Major pentatonic", ScaleGroup.ESSENTIAL,
            tonesOf(0 to 1, 2 to 2, 4 to 3, 7 to 5, 9 to 6),
            "Sweet and open: five notes that never clash.", "Country, pop and rock solos, My Girl"),
        ScaleType("minorpent", "Minor pentatonic", ScaleGroup.ESSENTIAL,
            tonesOf(0 to 1, 3 to 3, 5 to 4, 7 to 5, 10 to 7),
            "The rock and blues sound.", "Most rock and blues solos"),
        ScaleType("blues", "Blues (minor)", ScaleGroup.ESSENTIAL,
            tonesOf(0 to 1, 3 to 3, 5 to 4, 6 to 5, 7 to 5, 10 to 7),
            "Minor pentatonic plus the gritty flat 5.", "Blues and blues-rock"),
        ScaleType("dorian", "Dorian", ScaleGroup.MODES,
            tonesOf(0 to 1, 2 to 2, 3 to 3, 5 to 4, 7 to 5, 9 to 6, 10 to 7),
            "Minor with a lift (natural 6th).", "Santana, Scarborough Fair, funk and jazz"),
        ScaleType("phrygian", "Phrygian", ScaleGroup.MODES,
            tonesOf(0 to 1, 1 to 2, 3 to 3, 5 to 4, 7 to 5, 8 to 6, 10 to 7),
            "Dark and Spanish: a flat 2nd.", "Flamenco, metal"),
        ScaleType("lydian", "Lydian", ScaleGroup.MODES,
            tonesOf(0 to 1, 2 to 2, 4 to 3, 6 to 4, 7 to 5, 9 to 6, 11 to 7),
            "Dreamy: major with a raised 4th.", "Film themes, Satriani, The Simpsons"),
        ScaleType("mixolydian", "Mixolydian", ScaleGroup.MODES,
            tonesOf(0 to 1, 2 to 2, 4 to 3, 5 to 4, 7 to 5, 9 to 6, 10 to 7),
            "Major with a flat 7th: bluesy and relaxed.", "Classic rock, Sweet Home Alabama"),
        ScaleType("locrian", "Locrian", ScaleGroup.MODES,
            tonesOf(0 to 1, 1 to 2, 3 to 3, 5 to 4, 6 to 5, 8 to 6, 10 to 7),
            "Unstable: flat 2nd and flat 5th.", "Jazz over half-diminished chords"),
        ScaleType("harmonicminor", "Harmonic minor", ScaleGroup.MINOR_FLAVOURS,
            tonesOf(0 to 1, 2 to 2, 3 to 3, 5 to 4, 7 to 5, 8 to 6, 11 to 7),
            "Minor with a leading tone: classical and dramatic.", "Classical, neoclassical metal, Misirlou"),
        ScaleType("melodicminor", "Melodic minor", ScaleGroup.MINOR_FLAVOURS,
            tonesOf(0 to 1, 2 to 2, 3 to 3, 5 to 4, 7 to 5, 9 to 6, 11 to 7),
            "Minor with a raised 6th and 7th.", "Jazz, film scores"),
        ScaleType("phrygiandom", "Phrygian dominant", ScaleGroup.MINOR_FLAVOURS,
            tonesOf(0 to 1, 1 to 2, 4 to 3, 5 to 4, 7 to 5, 8 to 6, 10 to 7),
            "Spanish and Middle-Eastern flavour.", "Flamenco, surf rock, Misirlou"),
        ScaleType("majorblues", "Major blues", ScaleGroup.OTHER,
            tonesOf(0 to 1, 2 to 2, 3 to 3, 4 to 3, 7 to 5, 9 to 6),
            "Major pentatonic with a blue note.", "Country-blues, early rock and roll"),
        ScaleType("wholetone", "Whole tone", ScaleGroup.OTHER,
            tonesOf(0 to 1, 2 to 2, 4 to 3, 6 to 4, 8 to 5, 10 to 7),
            "Floating, no home: all whole steps.", "Impressionist music, dream sequences"),
    )

    /**
     * Returns null for an unknown id. The ids in the list are all different, so the first match is
     * the only one.
     */
    fun byId(id: String) = ALL.firstOrNull { it.id == id }
    fun byGroup(g: ScaleGroup) = ALL.filter { it.group == g }

    /**
     * Gives one spelled name per tone, in tone order, with no merging. Blues therefore yields six
     * names, and major blues names both of its degree-3 tones.
     */
    fun notes(root: String, type: ScaleType): List<String> =
        type.tones.map { Spelling.note(root, it) }
}

/** Shorthand for writing the tone lists compactly. */
internal fun tonesOf(vararg pairs: Pair<Int, Int>) = pairs.map { Tone(it.first, it.second) }
