package com.welneria.guitarnoodle.audio

/**
 * A chord's identity — a root pitch class plus a [ChordQuality] template; [name] is its human label.
 */
data class ChordId(val root: Int, val quality: ChordQuality) {
    /** Human label like "Am7" — root letter + the quality's suffix. */
    val name: String get() = Notes.NAMES[root] + quality.suffix

    companion object {
        private val ROOTS = mapOf(
            "C" to 0, "C#" to 1, "Db" to 1, "D" to 2, "D#" to 3, "Eb" to 3, "E" to 4,
            "F" to 5, "F#" to 6, "Gb" to 6, "G" to 7, "G#" to 8, "Ab" to 8, "A" to 9,
            "A#" to 10, "Bb" to 10, "B" to 11,
        )

        /** Parses a label produced by [name] back into a ChordId, or null if unrecognized. */
        fun parse(id: String): ChordId? {
            // A second character of '#' or 'b' is read as part of the root. For example, "Ebm7"
            // splits into "Eb" and "m7". An empty string finds no root and returns null.
            val split = if (id.length > 1 && (id[1] == '#' || id[1] == 'b')) 2 else 1
            val root = ROOTS[id.take(split)] ?: return null
            // The rest of the label must equal a suffix exactly. An empty rest matches MAJOR, so
            // "A" parses as A major.
            val quality = ChordQuality.entries.firstOrNull { it.suffix == id.drop(split) } ?: return null
            return ChordId(root, quality)
        }
    }
}
