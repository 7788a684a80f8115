package com.welneria.guitarnoodle.theory

/**
 * The five CAGED open-chord templates (a fret per string, -1 for muted), transposable by
 * fret. `rootPc` is the pitch class of the template's open-chord root.
 */
object Caged {

    private data class Template(val frets: List<Int>, val rootPc: Int)

    val LETTERS = listOf('C', 'A', 'G', 'E', 'D')

    /**
     * Frets run from the low E string to the high E string.
     */
    private val MAJOR = mapOf(
        'C' to Template(listOf(-1, 3, 2, 0, 1, 0), 0),
        'A' to Template(listOf(-1, 0, 2, 2, 2, 0), 9),
        'G' to Template(listOf(3, 2, 0, 0, 0, 3), 7),
        'E' to Template(listOf(0, 2, 2, 1, 0, 0), 4),
        'D' to Template(listOf(-1, -1, 0, 2, 3, 2), 2),
    )
    private val MINOR = mapOf(
        'C' to Template(listOf(-1, 3, 1, 0, 1, -1), 0),
        'A' to Template(listOf(-1, 0, 2, 2, 1, 0), 9),
        'G' to Template(listOf(3, 1, 0, 0, 3, 3), 7),
        'E' to Template(listOf(0, 2, 2, 0, 0, 0), 4),
        'D' to Template(listOf(-1, -1, 0, 2, 3, 1), 2),
    )

    /**
     * All CAGED shapes for the key [rootPc], each at its lowest position and one octave
     * higher. A shape is included if its highest fret is at most 19. Sorted by position.
     */
    fun shapes(rootPc: Int, minor: Boolean): List<CagedShape> {
        val set = if (minor) MINOR else MAJOR
        val out = mutableListOf<CagedShape>()
        for ((letter, t) in set) {
            // floorMod keeps the shift in 0..11 when the key is below the template root. For
            // example, key G (7) on the E template (4) gives 3.
            val base = Math.floorMod(rootPc - t.rootPc, 12) // transpose 0..11
            // Try the shape at its lowest position and an octave higher.
            for (frShift in listOf(base, base + 12)) {
                val mapped = t.frets.map { if (it < 0) -1 else it + frShift }
                // Muted strings (-1) never raise the max. The octave-up copy is often cut by the
                // fret-19 limit.
                if (mapped.max() <= 19) out.add(CagedShape(letter, mapped, frShift, minor, rootPc))
            }
        }
        return out.sortedBy { it.position }
    }

    /** Human interval label of a pitch class relative to the key root (R, b3, 3, 5). */
    fun intervalLabel(pc: Int, rootPc: Int, minor: Boolean): String = when (Math.floorMod(pc - rootPc, 12)) {
        // Only these four intervals are named; every other pitch class gets "?".
        0 -> "R"
        3 -> "b3"
        4 -> "3"
        7 -> "5"
        else -> "?"
    }
}
