/*
 * Holds an integer list and a mode string, decoded and encoded through kotlinx.serialization.
 */
package com.welneria.guitarnoodle.content

import kotlinx.serialization.Serializable

@Serializable
data class PlayDef(
    val midis: List<Int>,
    val mode: String,
)
