package com.welneria.guitarnoodle.songs

/** Horizontal position and width of a laid-out bar. */
data class PlacedBar(val barIndex: Int, val x: Float, val width: Float)
