package com.welneria.guitarnoodle.companion

/** A stem job's snapshot. */
data class StemJob(
    val status: String,
    val stems: List<String>,
    val error: String?,
    val fix: String?,
)
