package com.welneria.guitarnoodle.songs

/**
 * A song you can learn, built ENTIRELY from measures — never a plain
 * note list.
 *
 * DATA ONLY. One note = one (string, fret); pitch is derived from the
 * instrument's tuning + capo:
 *
 *   Song → sections (named bars)
 *     → bars (measures)
 *       → beats (an event OR a REST — silence keeps its slot)
 *         → notes (simultaneous chord tones as a stack).
 *
 * All math is rational quarter notes: a beat is (startQ, durQ) inside
 * its bar, so real time signatures (6/8, 9/8…) time correctly and
 * many-beat bars advance the cursor by the TRUE bar length, never the
 * longest note. [events] is the flat derived timeline of every note.
 */
data class Song(
    val id: String,
    val title: String,
    val artist: String = "",
    val tempo: Int = 80,                                   // BPM (beat = quarter)
    val tuning: List<Int> = STANDARD_TUNING,               // MIDI per string, index 0 = string 6 (low E)
    val capo: Int = 0,                                     // a capo simply shifts every pitch
    val timeNum: Int = 4,
    val timeDen: Int = 4,
    val bars: List<Bar>,
    val license: String = "",                              // the tab's own attribution
    val source: String = "bundled",
) {
    /** Duration of one measure in quarter notes. */
    val barLengthQ: Double get() = timeNum * 4.0 / timeDen
    /**
     * String 6 sits at tuning index 0, so index is 6 - string: string 6 fret 3 gives 40 + 3 = 43,
     * and string 1 open gives index 5, which is 64. A string outside 1..6 throws.
     */
    fun midi(n: TabNote): Int = tuning[6 - n.string] + capo + n.fret
    val totalQ: Double get() = bars.sumOf { it.lengthQ }

    /** True if any beat in any bar is not a rest. */
    val hasNotes: Boolean get() = bars.any { b -> b.beats.any { !it.isRest } }

    /** Bar starting offsets in quarters, derived from each bar's true length. */
    val barStartsQ: List<Double> by lazy {
        val out = ArrayList<Double>(bars.size); var acc = 0.0
        // Each bar advances by its own length, so 6/8 bars of 3.0 quarters start at 0, 3 and 6.
        for (b in bars) { out += acc; acc += b.lengthQ }
        out
    }

    data class NoteEvent(val startQ: Double, val durQ: Double, val midi: Int,
                         val string: Int, val fret: Int, val bar: Int)

    /** Flattened timeline of every note. Cached; chordmates share a
     *  startQ. Sorted (startQ, string). */
    val events: List<NoteEvent> by lazy {
        /**
         * Chord tones share a startQ, so the string order breaks ties.
         */
        bars.flatMapIndexed { bi, b ->
            b.beats.flatMap { beat ->
                beat.notes.map { NoteEvent(barStartsQ[bi] + beat.startQ, beat.durQ, midi(it),
                                           it.string, it.fret, bi) }
            }
        }.sortedWith(compareBy({ it.startQ }, { it.string }))
    }

    /** Rehearsal-mark spans derived from bar sections: (name, barIdx). */
    val sections: List<Pair<String, Int>> get() =
        bars.mapIndexedNotNull { i, b -> b.section?.let { it to i } }

    /** The bar playing at timeline position [q]: the last bar starting
     *  at or before it, clamped to the valid bar range. */
    fun barAtQ(q: Double): Int {
        val starts = barStartsQ
        // The 1e-9 tolerance lets a bar start that summed slightly above q still count as started.
        val i = starts.indexOfLast { it <= q + 1e-9 }
        // A q before the first bar gives -1, and no bars gives 0; both are clamped to bar 0.
        return i.coerceIn(0, (bars.size - 1).coerceAtLeast(0))
    }

    companion object {
        /** Standard EADGBE, low E first. */
        val STANDARD_TUNING = listOf(40, 45, 50, 55, 59, 64)   // E2 A2 D3 G3 B3 E4
    }
}
