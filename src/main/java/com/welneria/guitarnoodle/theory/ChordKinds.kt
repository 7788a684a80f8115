/*
 * Holds the fixed chord-kind catalogue and finds kinds in it by id, by group or by an exact tone
 * set. Most stacks are built by appending extra tones to the shared major or minor triad lists,
 * and every stack starts with the same root tone. The id map is built from the catalogue once,
 * when the object first initialises. Catalogue order matters because both recognition and suffix
 * parsing return the first match.
 */
package com.welneria.guitarnoodle.theory

/**
 * The chord-kind catalogue. Interval stacks are exact; [recognise] finds a
 * kind back from its full set of tones.
 */
object ChordKinds {
    /**
     * The first element of every stack in the catalogue.
     */
    private val R = t(0, 1)
    /**
     * Reused as a base by many kinds; the plus operator builds a new list, so appending extensions
     * never changes this shared one.
     */
    private val MAJ = listOf(R, t(4, 3), t(7, 5))          // 1 3 5
    private val MIN = listOf(R, t(3, 3), t(7, 5))          // 1 b3 5

    /**
     * Each kind's tones include its optional degrees, so recognition needs the whole stack. For
     * example, the dominant 7th without its t(7, 5) entry matches no kind, and the major triad
     * without it does not match the power chord either. If two kinds ever share a tone set, the
     * earlier one wins.
     */
    val ALL: List<ChordKind> = listOf(
        ChordKind("major", "", "Major", KindGroup.TRIADS, MAJ),
        ChordKind("minor", "m", "Minor", KindGroup.TRIADS, MIN),
        ChordKind("dim", "dim", "Diminished", KindGroup.TRIADS,
            listOf(R, t(3, 3), t(6, 5))),
        ChordKind("aug", "aug", "Augmented", KindGroup.TRIADS,
            listOf(R, t(4, 3), t(8, 5))),
        ChordKind("power", "5", "Power chord (5)", KindGroup.TRIADS,
            listOf(R, t(7, 5))),

        ChordKind("6", "6", "Major 6th", KindGroup.SIXTHS,
            MAJ + t(9, 6), setOf(5)),
        ChordKind("m6", "m6", "Minor 6th", KindGroup.SIXTHS,
            MIN + t(9, 6), setOf(5)),
        ChordKind("69", "69", "6/9", KindGroup.SIXTHS,
            MAJ + listOf(t(9, 6), t(14, 9)), setOf(5)),

        ChordKind("maj7", "maj7", "Major 7th", KindGroup.SEVENTHS,
            MAJ + t(11, 7), setOf(5)),
        ChordKind("7", "7", "Dominant 7th", KindGroup.SEVENTHS,
            MAJ + t(10, 7), setOf(5)),
        ChordKind("m7", "m7", "Minor 7th", KindGroup.SEVENTHS,
            MIN + t(10, 7), setOf(5)),
        ChordKind("mMaj7", "mMaj7", "Minor-major 7th", KindGroup.SEVENTHS,
            MIN + t(11, 7), setOf(5)),
        ChordKind("dim7", "dim7", "Diminished 7th", KindGroup.SEVENTHS,
            listOf(R, t(3, 3), t(6, 5), t(9, 7))),
        ChordKind("m7b5", "m7b5", "Half-diminished (m7b5)", KindGroup.SEVENTHS,
            listOf(R, t(3, 3), t(6, 5), t(10, 7))),
        ChordKind("7#5", "7#5", "Augmented 7th", KindGroup.SEVENTHS,
            listOf(R, t(4, 3), t(8, 5), t(10, 7))),

        ChordKind("sus2", "sus2", "Suspended 2nd", KindGroup.SUS,
            listOf(R, t(2, 2), t(7, 5)), setOf(5)),
        ChordKind("sus4", "sus4", "Suspended 4th", KindGroup.SUS,
            listOf(R, t(5, 4), t(7, 5)), setOf(5)),
        ChordKind("7sus4", "7sus4", "7th suspended 4th", KindGroup.SUS,
            listOf(R, t(5, 4), t(7, 5), t(10, 7)), setOf(5)),
        ChordKind("add9", "add9", "Add 9", KindGroup.SUS,
            MAJ + t(14, 9), setOf(5)),
        ChordKind("madd9", "madd9", "Minor add 9", KindGroup.SUS,
            MIN + t(14, 9), setOf(5)),

        ChordKind("9", "9", "Dominant 9th", KindGroup.EXTENDED,
            MAJ + listOf(t(10, 7), t(14, 9)), setOf(5)),
        ChordKind("maj9", "maj9", "Major 9th", KindGroup.EXTENDED,
            MAJ + listOf(t(11, 7), t(14, 9)), setOf(5)),
        ChordKind("m9", "m9", "Minor 9th", KindGroup.EXTENDED,
            MIN + listOf(t(10, 7), t(14, 9)), setOf(5)),
        ChordKind("11", "11", "Dominant 11th", KindGroup.EXTENDED,
            MAJ + listOf(t(10, 7), t(14, 9), t(17, 11)), setOf(5, 3, 9)),
        ChordKind("13", "13", "Dominant 13th", KindGroup.EXTENDED,
            MAJ + listOf(t(10, 7), t(14, 9), t(21, 13)), setOf(5, 9)),

        ChordKind("7b9", "7b9", "7th flat 9", KindGroup.ALTERED,
            MAJ + listOf(t(10, 7), t(13, 9)), setOf(5)),
        ChordKind("7#9", "7#9", "7th sharp 9", KindGroup.ALTERED,
            MAJ + listOf(t(10, 7), t(15, 9)), setOf(5)),
    )

    /**
     * Built once from the catalogue; with a duplicate id, associateBy keeps the last entry.
     */
    private val byId = ALL.associateBy { it.id }
    /**
     * Returns null for any id that is not in the catalogue.
     */
    fun byId(id: String): ChordKind? = byId[id]
    /**
     * Filters the catalogue again on each call and keeps catalogue order, so results follow the
     * listing above.
     */
    fun byGroup(g: KindGroup): List<ChordKind> = ALL.filter { it.group == g }

    /** Recognition: the first kind whose full tone set equals [tones]. */
    fun recognise(tones: Set<Tone>): ChordKind? =
        ALL.firstOrNull { it.tones.toSet() == tones }
}
