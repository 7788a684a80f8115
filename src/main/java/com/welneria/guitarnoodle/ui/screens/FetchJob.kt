package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.companion.CompanionClient

/**
 * Passes the job string unchanged; the result and any failure come from CompanionClient.job.
 */
suspend fun fetchJob(client: CompanionClient, job: String) = client.job(job)
