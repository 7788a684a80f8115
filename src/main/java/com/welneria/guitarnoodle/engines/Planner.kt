package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.modules.Group
import com.welneria.guitarnoodle.modules.ModuleInfo
import com.welneria.guitarnoodle.modules.Pillar

/**
 * Daily plan — one 5-minute block per pillar. The order is: mic setup → the first unfinished
 * block → a bonus round once every available block is done.
 */
object Planner {
    const val BLOCK_MIN = 5

    data class Block(val pillar: Pillar, val module: ModuleInfo?, val minutesDone: Int) {
        val done get() = minutesDone >= BLOCK_MIN
        val available get() = module != null
    }

    data class Plan(
        val blocks: List<Block>,
        /** Either "calibrate"/"tuner" for setup, or the route of the module to open. */
        val goRoute: String,
        val goLabel: String,
        val sub: String,
        val allDone: Boolean,
    )

    fun plan(calibrated: Boolean, stats: Stats, modules: List<ModuleInfo>): Plan {
        val blocks = Pillar.entries.map { p ->
            val m = modules.firstOrNull { it.ready && it.pillar == p && Group.Practice in it.groups }
            // Pillars missing from today's stats count as 0 minutes.
            Block(p, m, stats.pillarMinutesToday[p] ?: 0)
        }
        /**
         * Until calibrated, mic setup comes first whatever the blocks hold, and allDone stays
         * false.
         */
        if (!calibrated) return Plan(blocks, "calibrate", "Mic setup", "20 seconds so the app can hear you fairly", false)

        val current = blocks.firstOrNull { it.available && !it.done }
        /**
         * The !! holds because available means module is non-null.
         */
        if (current != null) return Plan(blocks, current.module!!.route, "${current.pillar.label}: ${current.module.title}",
            "5-minute block · ${current.minutesDone}/$BLOCK_MIN min so far", false)

        /**
         * Every available block is done, so the first one is reopened as a bonus.
         */
        val bonus = blocks.firstOrNull { it.available }
        if (bonus != null) return Plan(blocks, bonus.module!!.route, "Bonus round: ${bonus.module.title}",
            "Today's blocks are done. Nice work.", true)
        /**
         * Reached only when no pillar has a ready Practice module.
         */
        return Plan(blocks, "tuner", "Tune up", "No drills are ready yet", false)
    }
}
