package com.welneria.guitarnoodle.audio

/**
 * One analysis frame from the native audio engine — heard pitch plus its health signals.
 */
data class PitchReading(
    val hz: Double, // heard frequency, 0 if unpitched
    val clarity: Double,
    val levelDb: Double, // input level in dB
    val agreed: Boolean,
    val running: Boolean,
) {
    /**
     * hz of 0 marks an unpitched frame, so any positive value counts as pitched.
     */
    val hasPitch: Boolean get() = hz > 0.0
}
