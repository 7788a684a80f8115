package com.welneria.guitarnoodle.ui.screens

import androidx.compose.runtime.MutableState
import com.welneria.guitarnoodle.companion.Capabilities
import com.welneria.guitarnoodle.companion.CompanionClient
import com.welneria.guitarnoodle.companion.CompanionResult

/** Blocking capabilities probe for the connection self-test. */
private class CompanionTest(
    private val clean: String,
    private val token: MutableState<String>,
) {
    /**
     * A new client is built on each call from the token's current value, trimmed, so later edits
     * take effect.
     */
    operator fun invoke(): CompanionResult<Capabilities> =
        CompanionClient(clean, token.value.trim()).capabilities()
}
