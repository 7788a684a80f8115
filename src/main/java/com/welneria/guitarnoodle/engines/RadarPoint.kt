package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.modules.Pillar

/** One spoke of the Stats radar: the pillar's level, optional rating and answered count. */
data class RadarPoint(
    val pillar: Pillar,
    val level: Int,
    val rating: Double?,        // null when no rating is known
    val answered: Int,
)
