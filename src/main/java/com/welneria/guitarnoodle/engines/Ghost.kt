package com.welneria.guitarnoodle.engines

/**
 * This week's practice minutes against the "ghost": the minutes practised by
 * the same day last week, plus last week's total.
 */
data class Ghost(
    val thisWeekMin: Int,
    val ghostSameDayMin: Int,
    val lastWeekTotalMin: Int,
) {
    /**
     * Strictly more minutes; when neither ahead nor tied is true, this week is behind.
     */
    val ahead: Boolean get() = thisWeekMin > ghostSameDayMin
    /**
     * Neither check uses lastWeekTotalMin.
     */
    val tied: Boolean get() = thisWeekMin == ghostSameDayMin
}
