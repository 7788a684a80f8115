package com.welneria.guitarnoodle.companion

import com.welneria.guitarnoodle.engines.RadarPoint
import com.welneria.guitarnoodle.engines.WeeklyReport

/**
 * Builds the short, plain-English progress summary the companion's coach sees:
 * skill levels, this week's and last week's practice, the streak and missed notes.
 */
object CoachContext {
    fun build(
        radar: List<RadarPoint>,
        report: WeeklyReport,
        streak: Int,
        weakNotes: Int,
    ): String = buildString {
        append("Skill levels (1-10): ")
        // A level of 0 prints as "not measured" instead of a number.
        append(radar.joinToString(", ") { "${it.pillar.label} ${if (it.level == 0) "not measured" else "${it.level}"}" })
        append(".\n")
        // One day reads "1 day" and two read "2 days"; the streak follows the same rule.
        append("This week: ${report.thisWeekMin} minutes over ${report.daysPracticed} day${if (report.daysPracticed == 1) "" else "s"}; ")
        append("last week ${report.lastWeekMin} minutes.\n")
        append("Practice streak: $streak day${if (streak == 1) "" else "s"}.")
        // The missed-notes line is added only when the count is above zero.
        if (weakNotes > 0) append("\nNotes they keep missing on the fretboard: $weakNotes.")
    }
}
