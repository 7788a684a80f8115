/*
 * Pairs a MIDI pitch with the time in milliseconds at which it is expected.
 */
package com.welneria.guitarnoodle.engines

data class ExpectedNote(val timeMs: Long, val midi: Int)
