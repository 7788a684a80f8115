package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.modules.Pillar

/** Pure stats math over session rows — no DB, no clock. The day used for "today" is passed in. */
object StatsEngine {

    // --- tuning knobs --------------------------------------------------------------------------
    const val XP_PER_MINUTE = 10
    const val STREAK_MIN_SEC = 300   // 5 minutes clears a day
    const val FREEZE_EVERY_DAYS = 7  // earn a streak freeze every N streak days
    const val MAX_FREEZES = 2

    data class StreakInfo(val streak: Int, val freezes: Int)

    fun compute(rows: List<SessionRow>, today: Long): Stats {
        val totalSec = rows.sumOf { it.effectiveSec }
        /**
         * Computed from total seconds, so partial minutes across sessions still add up; integer
         * division rounds down, e.g. 95 s gives 950 / 60 = 15 XP.
         */
        val xp = totalSec * XP_PER_MINUTE / 60
        val level = Gamification.levelForXp(xp)
        /**
         * Seconds are summed per day, so two 3-minute sessions on one day together clear
         * STREAK_MIN_SEC.
         */
        val daySeconds = rows.groupBy { it.epochDay }.mapValues { e -> e.value.sumOf { it.effectiveSec } }
        val todayRows = rows.filter { it.epochDay == today }
        val byPillar = Pillar.entries.associateWith { p ->
            todayRows.filter { it.pillar == p.name }.sumOf { it.effectiveSec } / 60
        }
        val sk = streak(daySeconds, today)
        return Stats(
            totalMinutes = totalSec / 60,
            xp = xp,
            level = level,
            xpToNext = (Gamification.xpForLevel(level + 1) - xp),
            streak = sk.streak,
            freezes = sk.freezes,
            minutesToday = todayRows.sumOf { it.effectiveSec } / 60,
            pillarMinutesToday = byPillar,
            sessions = rows.size,
            ghost = ghost(daySeconds, today),
        )
    }

    /**
     * Current daily streak. A day merely *missed* is bridged by banked freezes (1 day per freeze);
     * a miss with no freezes left ends the streak. Today being short doesn't break the run — it
     * just doesn't count toward it yet.
     */
    fun streak(daySeconds: Map<Long, Int>, today: Long): StreakInfo {
        val qualifying = daySeconds.filterValues { it >= STREAK_MIN_SEC }.keys
        // With no qualifying day there is no streak and no freezes; otherwise the walk starts at
        // the earliest qualifying day.
        val start = qualifying.minOrNull() ?: return StreakInfo(0, 0)

        var run = 0
        var freezes = 0
        var day = start
        while (day <= today) {
            if ((daySeconds[day] ?: 0) >= STREAK_MIN_SEC) {
                // A freeze is earned on every 7th counted day, but never more than MAX_FREEZES are
                // banked.
                run++
                if (run % FREEZE_EVERY_DAYS == 0) freezes = minOf(freezes + 1, MAX_FREEZES)
            } else if (day != today) {            // today unmet is not a miss
                // A freeze covers one missed day without adding to the run; with none left the run
                // restarts at 0.
                if (freezes > 0) freezes-- else run = 0
            }
            day++
        }
        return StreakInfo(run, freezes)
    }

    /**
     * floorMod keeps days before the epoch in 0..6, e.g. epoch day 4 gives (4 + 3) mod 7 = 0, a
     * Monday.
     */
    fun weekdayIndex(epochDay: Long): Int =
        // epoch day 0 (1970-01-01) was a Thursday
        Math.floorMod(epochDay + 3, 7L).toInt()  // 0 = Monday … 6 = Sunday

    /** Minutes this week so far, last week through the same weekday, and all of last week. */
    fun ghost(daySeconds: Map<Long, Int>, today: Long): Ghost {
        val wd = weekdayIndex(today)
        // Monday of the current week. On a Wednesday (wd = 2), this week is Mon–Wed and last
        // week's comparison is lastWeekStart..lastWeekStart + 2.
        val todayAligned = today - wd
        val lastWeekStart = todayAligned - 7

        fun minutes(from: Long, through: Long): Int {
            var sum = 0
            for (w in from..through) sum += daySeconds[w] ?: 0
            // Seconds are summed before dividing, so short days aren't each rounded down to zero.
            return sum / 60
        }
        return Ghost(
            minutes(todayAligned, today),
            minutes(lastWeekStart, lastWeekStart + wd),
            minutes(lastWeekStart, todayAligned - 1),
        )
    }
}
