/*
 * Holds the miss count and latest miss time for one string and fret position.
 */
package com.welneria.guitarnoodle.engines

data class WeakNote(
    val string: Int,
    val fret: Int,
    val misses: Int,
    val lastMissTs: Long,
) {
    val key: String get() = "$string:$fret"
}
