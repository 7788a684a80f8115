package com.welneria.guitarnoodle.songs

/** A row of bars, left to right (reflow packs greedily to the screen width). */
data class TabRow(val bars: List<PlacedBar>)
