package com.welneria.guitarnoodle.songs

/** One note event while walking a part. midi = 0 for a rest. */
internal data class RawNote(
    val startQ: Double,
    val durQ: Double,
    val midi: Int,
    val tab: TabNote?,
    val rest: Boolean,
)
