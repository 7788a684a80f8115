/*
 * Holds one strum round's timing result, tempo, next value and pattern id.
 */
package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.engines.TimingResult

internal data class StrumRound(
    val result: TimingResult,
    val bpm: Int,
    val next: Int,
    val patternId: String,
)
