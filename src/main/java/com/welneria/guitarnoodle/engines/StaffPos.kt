package com.welneria.guitarnoodle.engines

/** Where a pitch sits on the staff: letter, sharp, written octave and staff step position. */
data class StaffPos(val letter: Char, val sharp: Boolean, val writtenOctave: Int, val steps: Int) {
    /** Written name, e.g. "C#4". */
    val writtenName: String get() = "$letter${if (sharp) "#" else ""}$writtenOctave"

    /** Ledger-line positions (staff steps) this note sits on or beyond, nearest first. */
    val ledgerSteps: List<Int> get() = when {
        // Only even steps are lines, so steps = -5 gives [-2, -4], the nearest ledger line first.
        steps <= -2 -> (-2 downTo steps).filter { it % 2 == 0 }   // below the bottom line
        steps >= 10 -> (10..steps).filter { it % 2 == 0 }         // above the top line
        else -> emptyList()
    }
}
