/*
 * Holds one scale round's timing result, boolean flags, tempo and next index.
 */
package com.welneria.guitarnoodle.ui.screens

import com.welneria.guitarnoodle.engines.TimingResult

internal data class ScaleRound(val result: TimingResult, val flags: List<Boolean>, val bpm: Int, val next: Int)
