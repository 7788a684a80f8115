package com.welneria.guitarnoodle.audio

/** Best-scoring chord for a frame, with the runner-up kept so callers can gauge confidence. */
data class ChordMatch(
    val chord: ChordId,
    val score: Double,
    val runnerUp: ChordId?,
    val runnerUpScore: Double,
) {
    /** score minus runnerUpScore — larger means a more decisive guess. */
    val margin: Double get() = score - runnerUpScore
}
