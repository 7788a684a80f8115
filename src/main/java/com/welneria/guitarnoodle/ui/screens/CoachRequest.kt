package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.companion.CoachAnswer
import com.welneria.guitarnoodle.companion.CompanionClient
import com.welneria.guitarnoodle.companion.CompanionResult

/** Blocking coach round-trip. */
private class CoachRequest(
    private val client: CompanionClient,
    private val q: String,
    private val context: String,
    private val history: List<Pair<String, String>>,
) {
    /**
     * Only the question is trimmed; context and history go to coach unchanged.
     */
    operator fun invoke(): CompanionResult<CoachAnswer> = client.coach(q.trim(), context, history)
}
