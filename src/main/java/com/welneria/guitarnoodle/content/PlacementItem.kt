/*
 * Serializable placement question with choice options and an integer answer; play may be absent
 * from input and then defaults to null.
 */
package com.welneria.guitarnoodle.content

import kotlinx.serialization.Serializable

@Serializable
data class PlacementItem(
    val id: String,
    val pillar: String,
    val level: Int,
    val q: String,
    val options: List<String>,
    val answer: Int,
    val play: PlayDef? = null
)
