/*
 * Holds one chord as serializable data; barre defaults to null, so decoded input may omit it.
 */
package com.welneria.guitarnoodle.content

import kotlinx.serialization.Serializable

@Serializable
data class ChordDef(
    val id: String,
    val name: String,
    val quality: String,
    val frets: List<Int>,
    val fingers: List<Int>,
    val notes: List<String>,
    val barre: Int? = null,
)
