package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.modules.Pillar

data class Stats(
    val totalMinutes: Int,
    val xp: Int,
    val level: Int,
    val xpToNext: Int,              // XP remaining until the next level
    val streak: Int,
    val freezes: Int,               // streak freezes currently banked
    val minutesToday: Int,
    val pillarMinutesToday: Map<Pillar, Int>,
    val sessions: Int,
    val ghost: Ghost,               // this week's minutes compared with last week's
) {
    companion object {
        /**
         * Baseline from no rows: minutes, XP, streak and freezes are all 0, while level and
         * xpToNext still come from Gamification at 0 XP.
         */
        val EMPTY = StatsEngine.compute(emptyList(), 0)
    }
}
