/*
 * Holds one week's practice summary with last week's minutes, per-pillar minutes, a headline and
 * an optional suggestion.
 */
package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.modules.Pillar

data class WeeklyReport(
    val thisWeekMin: Int,
    val lastWeekMin: Int,
    val daysPracticed: Int,
    val minutesByPillar: Map<Pillar, Int>,
    val longestDayMin: Int,
    val headline: String,
    val suggestion: String?,
)
