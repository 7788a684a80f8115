package com.welneria.guitarnoodle.engines

/** "Mistake Gym": surfaces your WEAK notes from recent play, binding each mistake to its note.
 *
 * Items keep different schemes (noteId `s2:G:f6:L0` in fretboard, `sr:STAFF:s2f6:L0` in
 * sight-reading) but both encode a fret-location note, so the gym parses those two back into a
 * normalized (string, fret). Pure Kotlin. */
object MistakeGym {

    /** Modules whose attempts identify a fret-location note. */
    val MODULES = setOf("fretboard_finder", "sight_reading", "mistake_gym")

    private val FRET_REF = Regex("""^s([1-6]):[^:]*:f(\d{1,2}):L\d+$""")
    private val SIGHT_REF = Regex("""^sr:(?:STAFF|TAB):s([1-6])f(\d{1,2}):L\d+$""")

    /** Parse a noteId into (string, fret), or null if it isn't a fret location. */
    fun noteOf(itemRef: String): Pair<Int, Int>? {
        // Both patterns put the string in group 1 and the fret in group 2, e.g. "s2:G:f6:L0" gives
        // (2, 6).
        val m = FRET_REF.matchEntire(itemRef) ?: SIGHT_REF.matchEntire(itemRef) ?: return null
        val fret = m.groupValues[2].toInt()
        // The regex allows two digits, so frets 25..99 are rejected here.
        if (fret !in 0..24) return null
        return m.groupValues[1].toInt() to fret
    }

    /** Build a fret-location noteId for the given string, fret and note name. */
    fun refFor(string: Int, fret: Int, noteName: String) = "s$string:$noteName:f$fret:L0"

    /**
     * The weak played notes from fretboard_finder / sight_reading / the gym's own retests.
     *
     * A note is WEAK if its LATEST attempt failed, OR it has >= 2 misses in its recent (last-5)
     * attempts, unless its two most recent attempts both passed. Results are ordered by miss count,
     * then by the most recent miss, and capped at [limit].
     */
    fun weakNotes(attempts: List<AttemptRow>, limit: Int = 8): List<WeakNote> =
        attempts.filter { it.moduleId in MODULES }
            .mapNotNull { a -> noteOf(a.itemRef)?.let { it to a } }
            .groupBy({ it.first }, { it.second })
            .mapNotNull { (note, list) ->
                val chrono = list.sortedByDescending { it.ts }
                // groupBy never yields an empty group, so first() cannot throw.
                val latestOk = chrono.first().ok
                val last5Miss = chrono.take(5).count { !it.ok }
                // Self-clear: two most-recent attempts both pass -> recently mastered, drop it.
                val recentlyCleared = chrono.take(2).size == 2 && chrono.take(2).all { it.ok }
                when {
                    // A latest pass stays weak only with 2+ misses in the last 5. Newest first,
                    // pass, fail, fail stays weak, but pass, pass, fail is dropped. The reported
                    // miss count covers all attempts, not just the last 5.
                    recentlyCleared || (latestOk && last5Miss < 2) -> null
                    else -> WeakNote(
                        note.first,
                        note.second,
                        chrono.count { !it.ok },
                        chrono.firstOrNull { !it.ok }?.ts ?: 0L,
                    )
                }
            }
            .sortedWith(compareByDescending<WeakNote> { it.misses }.thenByDescending { it.lastMissTs })
            .take(limit)
}
