package com.welneria.guitarnoodle.engines

/** Sorts intervals by their semitone count. */
class IntervalIdComparator : Comparator<EarGym.Interval> {
    /**
     * Intervals with equal semitone counts compare as equal.
     */
    override fun compare(a: EarGym.Interval, b: EarGym.Interval) = a.semitones.compareTo(b.semitones)
}
