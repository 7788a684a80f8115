package com.welneria.guitarnoodle.songs

import kotlin.math.max
import kotlin.math.min

/**
 * The loop A–B state machine: with no loop, tapping bar N arms it (N..N);
 * while armed, tapping the same bar again clears the loop and a different
 * bar completes the range; tapping with a settled loop re-arms on that bar.
 */
data class LoopPick(
    val loop: IntRange?,
    val awaitingEnd: Boolean, // armed on a single bar, waiting for the second tap
) {
    /**
     * Each tap returns a new state and never mutates this one.
     */
    fun tap(bar: Int): LoopPick {
        if (loop == null) return LoopPick(bar..bar, awaitingEnd = true)
        // Clears only when armed on a single bar and that same bar is tapped again.
        if (awaitingEnd && loop.first == loop.last && loop.first == bar)
            return NONE // tap the armed bar again → clear
        if (awaitingEnd)
            // Order of taps doesn't matter: arming bar 5 then tapping bar 2 gives 2..5.
            return LoopPick(min(loop.first, bar)..max(loop.first, bar), awaitingEnd = false)
        return LoopPick(bar..bar, awaitingEnd = true) // re-arm from a settled loop
    }

    companion object {
        val NONE = LoopPick(null, false)
    }
}
