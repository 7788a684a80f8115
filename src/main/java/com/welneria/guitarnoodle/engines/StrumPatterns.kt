/*
 * Holds a fixed list of strumming patterns, each pairing beat positions with stroke directions,
 * and looks one up by id.
 */
package com.welneria.guitarnoodle.engines

object StrumPatterns {

    /**
     * The first entry, quarters, is the fallback for byId; each pattern's hits and arrows must
     * match in length, or StrumPattern's require throws while this list is built.
     */
    val ALL = listOf(
        StrumPattern(
            "quarters", "Down on every beat",
            listOf(0.0, 1.0, 2.0, 3.0), listOf('D', 'D', 'D', 'D'),
            "The starting point. Even and steady."
        ),
        StrumPattern(
            "eighths", "Down up, down up",
            listOf(0.0, 0.5, 1.0, 1.5, 2.0, 2.5, 3.0, 3.5),
            "DUDUDUDU".toList(),
            "Constant eighths: your hand never stops moving."
        ),
        StrumPattern(
            "folk", "Folk: D D U U D U",
            listOf(0.0, 1.0, 1.5, 2.5, 3.0, 3.5), "DDUUDU".toList(),
            "The most useful pattern on the guitar."
        ),
        StrumPattern(
            "rock", "Rock: D . D U . U",
            listOf(0.0, 1.0, 1.5, 2.5, 3.5), "DDUUU".toList(),
            "Leave a gap on beat 3: the hand keeps going, it just misses the strings."
        ),
        StrumPattern(
            "reggae", "Offbeats: . U . U . U . U",
            listOf(0.5, 1.5, 2.5, 3.5), "UUUU".toList(),
            "Strum only the 'and'. Feels harder than it is."
        ),
    )

    /**
     * An unknown id, e.g. "waltz", returns quarters instead of null; the id must match exactly,
     * including case.
     */
    fun byId(id: String): StrumPattern = ALL.firstOrNull { it.id == id } ?: ALL.first()
}
