package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.modules.Pillar

// Pure reductions over recorded history, feeding the profile radar, heatmap and
// weekly report. They take only the raw rows/points handed in by the caller and
// do not touch a database. Days are epoch days; weeks start on Monday (Mon–Sun).

object Analytics {
  /** Monday of the week (Mon–Sun) containing [epochDay]. 1970-01-01 (Day 0) was a Thursday. */
  fun weekStart(epochDay: Long): Long {
    // floorMod keeps negative days in range. Day 0 gives floorMod(3, 7) = 3, so its Monday is day
    // -3. Day -1 gives 2, which is also Monday -3.
    val dow = Math.floorMod(epochDay + 3, 7).toInt() // 0 = Mon … 6 = Sun
    return epochDay - dow
  }

  /** Maps a skill key to its pillar by prefix; other keys have no pillar. */
  private fun pillarOfSkill(skillKey: String): Pillar? = when {
    // The name match is case-sensitive. An unknown pillar name yields null, so that skill is
    // dropped from the radar.
    skillKey.startsWith("pillar:") -> Pillar.entries.firstOrNull { it.name == skillKey.removePrefix("pillar:") }
    skillKey.startsWith("technique:") -> Pillar.Technique
    skillKey.startsWith("repertoire:") -> Pillar.Repertoire
    skillKey.startsWith("ear:") -> Pillar.Ear
    skillKey.startsWith("knowledge:") -> Pillar.Knowledge
    else -> null
  }

  /**
   * Profile radar: one point per pillar. Each point carries the HIGHEST rating of
   * ANY skill in that pillar and its level, plus the attempts summed over all of
   * the pillar's skills.
   */
  fun radar(skills: List<Triple<String, Double, Int>>): List<RadarPoint> = Pillar.entries.map { pillar ->
    val mine = skills.filter { pillarOfSkill(it.first) == pillar }
    // A pillar with no skills still gets a point, with level 0 and a null rating.
    if (mine.isEmpty()) {
      RadarPoint(pillar, 0, null, 0)
    } else {
      val bestRating = mine.maxOf { it.second }
      RadarPoint(pillar, Elo.levelFor(bestRating), bestRating, mine.sumOf { it.third })
    }
  }

  /** Practice intensity from minutes on a day, on a 0 (none)…4 (deep) scale. */
  fun intensity(minutes: Int): Int = when {
    // At the edges, 4 min gives 1, 5 gives 2, 15 gives 3 and 30 gives 4.
    minutes <= 0 -> 0
    minutes < 5 -> 1
    minutes < 15 -> 2
    minutes < 30 -> 3
    else -> 4
  }

  /**
   * Heatmap of the last [weeks] weeks as week columns (each a 7-cell Mon–Sun run),
   * newest week last, anchored to the current week. Cells after [today] are
   * future and get intensity 0.
   */
  fun heatmap(minutesByDay: Map<Long, Int>, today: Long, weeks: Int = 12): List<List<HeatCell>> {
    val thisWeek = weekStart(today)
    // With weeks = 12 the first column starts 77 days before this Monday and the last starts on
    // it. weeks = 0 gives an empty grid.
    val start = thisWeek - (weeks - 1) * 7L
    return (0 until weeks).map { w ->
      (0 until 7).map { dow ->
        val epochDay = start + w * 7L + dow
        val minutes = minutesByDay[epochDay] ?: 0
        // Future cells are flagged and forced to intensity 0, but any recorded minutes are still
        // reported.
        HeatCell(epochDay, minutes, if (epochDay > today) 0 else intensity(minutes), epochDay > today)
      }
    }
  }

  /**
   * Integer division truncates, so 119 s is 1 min. Callers sum seconds first, so 30 s + 30 s
   * counts as 1 min and not 0.
   */
  private fun mins(sec: Int): Int = sec / 60

  /** Build this-vs-last week stats from raw session rows + an observation callout. */
  fun weeklyReport(rows: List<SessionRow>, today: Long): WeeklyReport {
    val thisWeekStart = weekStart(today)
    val lastWeekStart = thisWeekStart - 7
    // Rows dated after today are left out. Last week covers exactly the 7 days before
    // thisWeekStart.
    val thisWeek = rows.filter { it.epochDay in thisWeekStart..today }
    val lastWeek = rows.filter { it.epochDay in lastWeekStart until thisWeekStart }
    val thisWeekMin = mins(thisWeek.sumOf { it.effectiveSec })
    val lastWeekMin = mins(lastWeek.sumOf { it.effectiveSec })

    val byPillarMin = Pillar.entries.associateWith { p ->
      mins(thisWeek.filter { it.pillar == p.name }.sumOf { it.effectiveSec })
    }
    val perDay: Map<Long, Int> = thisWeek.groupBy { it.epochDay }
      .mapValues { (_, list) -> mins(list.sumOf { it.effectiveSec }) }
    // Every day with at least one row counts, even if its total rounds down to 0 minutes.
    val daysPracticed = perDay.size
    val bestDayMin = perDay.values.maxOrNull() ?: 0

    val summary = when {
      thisWeekMin == 0 && lastWeekMin == 0 -> "A fresh week. Five minutes today is a win."
      thisWeekMin == 0 -> "A fresh week. Last week you played $lastWeekMin minutes: any day you pick up the guitar counts."
      thisWeekMin > lastWeekMin -> "$thisWeekMin minutes this week, ${thisWeekMin - lastWeekMin} more than last week."
      thisWeekMin == lastWeekMin -> "$thisWeekMin minutes this week, the same as last week. Steady."
      else -> "$thisWeekMin minutes so far this week (last week: $lastWeekMin). The week isn't over."
    }

    // Takes the first zero-minute pillar in enum declaration order. Rows match a pillar by its
    // name string.
    val starved = byPillarMin.filterValues { it == 0 }.keys.firstOrNull()
    val callout = if (thisWeekMin > 0 && starved != null) {
      "${starved.label} hasn't had any time this week. Even 5 minutes keeps it moving."
    } else {
      null
    }

    return WeeklyReport(thisWeekMin, lastWeekMin, daysPracticed, byPillarMin, bestDayMin, summary, callout)
  }
}
