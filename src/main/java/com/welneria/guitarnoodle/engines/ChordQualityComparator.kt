package com.welneria.guitarnoodle.engines

/** Orders chords by their position in the pool. */
class ChordQualityComparator(private val pool: List<EarGym.Chord>) : Comparator<EarGym.Chord> {
    /**
     * A chord missing from the pool gets index -1 and sorts first.
     */
    override fun compare(a: EarGym.Chord, b: EarGym.Chord) =
        pool.indexOf(a).compareTo(pool.indexOf(b))
}
