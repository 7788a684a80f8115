package com.welneria.guitarnoodle.content

import kotlinx.serialization.Serializable

/** Payload: `{ "version": ..., "items": [ ... ] }`. */
@Serializable
data class PlacementPack(
    val version: Int,
    val items: List<PlacementItem>,
)
