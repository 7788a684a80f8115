package com.welneria.guitarnoodle.theory

/**
 * A chord quality. [tones] are the full stack (degrees in semitones/diatonic),
 * including the optional ones [optionalDegrees] marks (5th, 9th, …), which
 * a voicing may omit.
 */
data class ChordKind(
    val id: String,
    val suffix: String,
    val label: String,
    val group: KindGroup,
    val tones: List<Tone>,
    val optionalDegrees: Set<Int> = emptySet()
) {
    /** Tones that must sound: the full stack minus the optional degrees. */
    val required: List<Tone>
        get() = tones.filterNot { it.degree in optionalDegrees }
}
