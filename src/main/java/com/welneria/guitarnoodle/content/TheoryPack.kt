/*
 * Serializable bundle pairing a version number with its list of theory nodes.
 */
package com.welneria.guitarnoodle.content

import kotlinx.serialization.Serializable

@Serializable
data class TheoryPack(
    val version: Int,
    val nodes: List<TheoryNode>
)
