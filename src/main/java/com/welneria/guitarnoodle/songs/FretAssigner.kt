package com.welneria.guitarnoodle.songs

import kotlin.math.abs

/**
 * A MIDI note has many places on the neck. Pick ONE valid (string, fret) per
 * note such that every event's notes are on distinct strings, and the chosen
 * fingering moves as little as possible up the neck between events. A tiny
 * dynamic program over candidate positions picks the cheapest fingering.
 */
object FretAssigner {

    const val MAX_FRET = 15
    private const val MOVE_WEIGHT = 0.35      // penalty per fret of hand travel
    private const val LOW_FRET_WEIGHT = 0.15  // slight preference for lower positions
    private const val SPREAD_PENALTY = 1.2    // stretch penalty within one chord, heavier beyond 3 frets

    private data class Option(val notes: List<TabNote>, val center: Double, val cost: Double)

    /**
     * @param events each inner list is one attack's MIDI notes (1..6 notes)
     * @return per event, the notes chosen to match the input order
     * @throws SongParseException if a note has no playable spot, or an event has
     *         too many notes to fit on the strings
     */
    fun assign(
        events: List<List<Int>>,
        tuning: List<Int> = Song.STANDARD_TUNING,
        capo: Int = 0,
    ): List<List<TabNote>> {
        /**
         * This early return guards the options[0] read below.
         */
        if (events.isEmpty()) return emptyList()

        val options: List<List<Option>> = events.mapIndexed { i, midis ->
            optionsFor(midis, tuning, capo, i)
        }

        val inf = Double.MAX_VALUE
        // cost[col] = cheapest total cost for a path ending at that candidate
        val cost = options.map { row -> DoubleArray(row.size) { inf } }
        val back = options.map { row -> IntArray(row.size) { -1 } }

        options[0].forEachIndexed { c, o -> cost[0][c] = o.cost }
        for (i in 1 until options.size) {
            options[i].forEachIndexed { c, opt ->
                options[i - 1].forEachIndexed { pc, _ ->
                    val move = abs(opt.center - options[i - 1][pc].center) * MOVE_WEIGHT
                    val total = cost[i - 1][pc] + move + opt.cost
                    if (total < cost[i][c]) {
                        cost[i][c] = total
                        back[i][c] = pc
                    }
                }
            }
        }

        val last = cost.last()
        /**
         * minBy cannot fail here, because optionsFor throws rather than return an empty list.
         */
        var best = last.indices.minBy { last[it] }
        val chosen = ArrayList<List<TabNote>>(events.size)
        for (i in options.indices.reversed()) {
            chosen.add(options[i][best].notes)
            // back[0] holds -1, but that value is read only after the loop's last row.
            best = back[i][best]
        }
        /**
         * Rows were collected from last to first, so the list is reversed to restore input order.
         */
        return chosen.reversed()
    }

    private fun optionsFor(
        midis: List<Int>,
        tuning: List<Int>,
        capo: Int,
        eventIndex: Int,
    ): List<Option> {
        // require throws IllegalArgumentException, not SongParseException.
        require(midis.size in 1..6) { "an event needs 1 to 6 notes" }
        // Valid (string, fret) positions per note.
        val perNote: List<List<Pair<Int, Int>>> = midis.map { m ->
            (1..6).mapNotNull { s ->
                val fret = m - tuning[6 - s] - capo
                if (fret in 0..MAX_FRET) s to fret else null
            }
        }
        perNote.forEachIndexed { idx, positions ->
            if (positions.isEmpty()) {
                throw SongParseException(
                    "event ${eventIndex + 1}: ${NoteNames.name(midis[idx])} can't be played on this guitar " +
                        "(no string reaches it up to fret $MAX_FRET)"
                )
            }
        }

        val results = ArrayList<Option>()
        // Enumerate one assignment per distinct string (backtracking).
        fun rec(idx: Int, current: Array<TabNote?>, usedMask: Int) {
            if (idx == midis.size) {
                val notes = current.map { it!! }
                // Open strings are left out of center and stretch. An all-open chord gets center 0
                // and no stretch cost.
                val fretted = notes.map { it.fret }.filter { it > 0 }
                val center = if (fretted.isEmpty()) 0.0 else fretted.average()
                val stretch = if (fretted.size < 2) 0 else fretted.max() - fretted.min()
                // Stretches up to 3 frets cost 0.48 per fret, so a stretch of 3 costs 1.44. Beyond
                // that, each extra fret costs 2.4, so a stretch of 5 costs 4.8.
                val stretchCost = if (stretch > 3) (stretch - 3) * SPREAD_PENALTY * 2 else stretch * SPREAD_PENALTY * 0.4
                results.add(Option(notes, center, stretchCost + LOW_FRET_WEIGHT * center))
                return
            }
            for ((s, f) in perNote[idx]) {
                // Each string gets one bit in the mask (bits 1..6), which keeps every note in an
                // event on a distinct string.
                val bit = 1 shl s
                if (usedMask and bit != 0) continue
                current[idx] = TabNote(s, f)
                rec(idx + 1, current, usedMask or bit)
            }
        }
        rec(0, arrayOfNulls(midis.size), 0)
        // Empty only when the notes cannot sit on distinct strings at once, for example two notes
        // reachable only on the same string.
        if (results.isEmpty()) {
            throw SongParseException(
                "event ${eventIndex + 1}: those notes can't be played together (too many for the strings)"
            )
        }
        return results
    }
}
