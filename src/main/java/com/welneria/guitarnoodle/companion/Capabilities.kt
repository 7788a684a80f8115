/*
 * Feature flags and model and version strings for the companion.
 */
package com.welneria.guitarnoodle.companion

data class Capabilities(
    val transcribe: Boolean,
    val stems: Boolean,
    val coach: Boolean,
    val mock: Boolean,
    val model: String,
    val version: String,
)
