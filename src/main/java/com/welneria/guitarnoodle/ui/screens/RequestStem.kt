package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.companion.CompanionClient

/**
 * Passes job and name straight through; result and failures come from CompanionClient.stem.
 */
suspend fun requestStem(client: CompanionClient, job: String, name: String) = client.stem(job, name)
