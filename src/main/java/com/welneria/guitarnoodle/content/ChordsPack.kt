/*
 * Versioned, serializable pack holding a list of chord definitions.
 */
package com.welneria.guitarnoodle.content

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer.
 */
@Serializable
data class ChordsPack(val version: Int, val chords: List<ChordDef>)
