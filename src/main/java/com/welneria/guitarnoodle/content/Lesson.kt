/*
 * Serializable lesson record that stores its pillar as a plain string and converts it to a Pillar
 * enum on demand.
 */
package com.welneria.guitarnoodle.content

import com.welneria.guitarnoodle.modules.Pillar
import kotlinx.serialization.Serializable

/** A bite-sized lesson. */
@Serializable
data class Lesson(
    val id: String,
    val pillar: String,     // Pillar.name
    val level: Int,
    val title: String,
    val minutes: Int,
    val why: String,
    val intro: String,
    val steps: List<String>,
    val chord: String? = null,
    val drill: String,
    val cards: List<CardDef> = emptyList(),
    val tool: String? = null,
) {
    /**
     * Recomputed on each access and not serialized; valueOf throws IllegalArgumentException unless
     * pillar exactly matches a Pillar constant name, case included.
     */
    val pillarEnum: Pillar get() = Pillar.valueOf(pillar)
}
