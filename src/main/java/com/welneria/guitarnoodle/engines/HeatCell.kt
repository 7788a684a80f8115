package com.welneria.guitarnoodle.engines

/** One day (epoch day) of practice activity, with its minutes and relative intensity. */
data class HeatCell(
    val epochDay: Long,
    val minutes: Int,
    val intensity: Int,
    val future: Boolean,
)
