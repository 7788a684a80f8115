package com.welneria.guitarnoodle.engines

/**
 * Strumming patterns, notated like real tab.
 *
 * Beat positions are in quarter-note units within the bar: beat 1 = 0.0, the "and" of beat 1 = 0.5.
 * `arrows` are hand motion: D = down stroke, U = up stroke, one per hit.
 */
data class StrumPattern(
    val id: String,
    val label: String,
    val hits: List<Double>,
    val arrows: List<Char>,
    val blurb: String,
) {
    /**
     * Each hit needs exactly one stroke; mismatched lists throw IllegalArgumentException at
     * construction.
     */
    init { require(hits.size == arrows.size) }
}
