package com.welneria.guitarnoodle.content

import kotlinx.serialization.Serializable

/** A flashcard with question [q] and answer [a]. */
@Serializable
data class CardDef(
    val q: String,
    val a: String,
)
