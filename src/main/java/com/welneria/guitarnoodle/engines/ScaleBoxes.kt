package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.songs.SongDoctor

/**
 * The ascending run of a scale as fretboard positions, starting on the low E string.
 * Minor pentatonic is one box shape moved to the root's fret on the low E string.
 */
object ScaleBoxes {
    // Box 1 of the minor pentatonic: [string, fret-offset-from-root] in ascending
    // pitch order, starting on the low E string's root note.
    private val MINOR_BOX = listOf(
        6 to listOf(0, 3),
        5 to listOf(0, 2),
        4 to listOf(0, 2),
        3 to listOf(0, 2),
        2 to listOf(0, 3),
        1 to listOf(0, 3),
    )

    /** Fret where the root sits on the low E string. */
    fun rootFret(rootPc: Int): Int = Math.floorMod(rootPc - 4, 12)

    /**
     * rootFret is always 0..11, so box frets run from rootFret to rootFret + 3. For example,
     * rootPc 4 gives fret 0, an open-position box.
     */
    fun ascending(kind: ScaleKind, rootPc: Int): List<FretPos> = when (kind) {
        // Major pentatonic uses the box of its relative minor: G major pent is E minor pent.
        ScaleKind.MINOR_PENT -> box(rootFret(rootPc))
        // The relative minor sits 9 semitones up. For example, rootPc 7 + 9 = 16, and floorMod(12,
        // 12) = 0, so fret 0.
        ScaleKind.MAJOR_PENT -> box(rootFret(rootPc + 9))
        // A root at fret 0 is pushed to fret 1, so the spider never uses open strings. For
        // example, E gives frets 1 to 4.
        ScaleKind.SPIDER -> {
            // The chromatic spider: frets 1-2-3-4 on every string, from string 6 to string 1.
            val f0 = rootFret(rootPc).coerceAtLeast(1)
            (6 downTo 1).flatMap { s -> (0..3).map { FretPos(s, f0 + it) } }
        }
    }

    private fun box(rootFret: Int) =
        MINOR_BOX.flatMap { (s, offs) -> offs.map { FretPos(s, rootFret + it) } }

    /** Ascend, then back down the same path. */
    fun upAndDown(kind: ScaleKind, rootPc: Int): List<FretPos> {
        val up = ascending(kind, rootPc)
        // dropLast(1) plays the top note once. The 12 box positions become 23; the 24 spider
        // positions become 47.
        return up + up.dropLast(1).reversed()
    }

    /** Scale tones in ascending order from the root. */
    fun noteNames(kind: ScaleKind, rootPc: Int, flats: Boolean = false): List<String> =
        ascending(kind, rootPc)
            .map { Math.floorMod(it.midi(), 12) }
            .distinct()
            .sortedBy { Math.floorMod(it - rootPc, 12) }
            .map { SongDoctor.noteName(it, flats) }
}
