package com.welneria.guitarnoodle.learning

import com.welneria.guitarnoodle.health.AppError

/** What the chord finder is doing, as something the screen can show. */
sealed interface FindState {
    data object Idle : FindState
    data class Searching(val query: String) : FindState
    data class Reading(val source: ChordSource, val attempt: Int, val of: Int) : FindState
    data class Found(val proposal: ChordProposal, val others: List<ChordSource>) : FindState
    data class Failed(val error: AppError, val others: List<ChordSource> = emptyList()) : FindState
}
