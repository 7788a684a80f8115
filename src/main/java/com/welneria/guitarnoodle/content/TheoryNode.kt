package com.welneria.guitarnoodle.content

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is missing.
 */
@Serializable
data class TheoryNode(
    val id: String,
    val level: Int,
    val title: String,
    val rule: String,
    val sound: String,      // "what it sounds like"
    val drill: String       // exercise text
)
