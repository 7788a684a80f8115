package com.welneria.guitarnoodle.engines

/**
 * One practice session, as the pure core reads it.
 */
data class SessionRow(val epochDay: Long, val pillar: String, val effectiveSec: Int)
