/*
 * Describes a scale as tones relative to its root, and derives its degree formula from them.
 */
package com.welneria.guitarnoodle.theory

data class ScaleType(
    val id: String,
    val name: String,
    val group: ScaleGroup,
    val tones: List<Tone>,
    val sound: String,
    val usedIn: String,
) {
    /**
     * Recomputed on every read, since this getter has no backing field.
     */
    val formula: String get() = Spelling.formula(tones)
}
