package com.welneria.guitarnoodle.ui.components

import androidx.compose.ui.graphics.Color

/** A dot on a fretboard diagram. */
data class FretDot(
    val string: Int,
    val fret: Int,
    val color: Color,
    val label: String? = null,
    val ring: Boolean = false,
    val big: Boolean = false,
)
