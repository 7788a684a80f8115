package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.modules.Pillar

/** A placement item: pillar + estimated difficulty on the same scale as the pillar ratings. */
data class PlacementItemSpec(
    val id: String,
    val pillar: Pillar,
    val difficulty: Double,
)
