package com.welneria.guitarnoodle.ui.components

import androidx.compose.ui.graphics.Color

/** A legend entry: color + text. */
data class LegendItem(val color: Color, val text: String)
