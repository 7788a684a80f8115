package com.welneria.guitarnoodle.engines

import kotlin.math.pow
import kotlin.math.roundToInt

object Gamification {
    /** XP required to reach level [level]. Level 1 starts at 0 XP. */
    fun xpForLevel(level: Int): Int {
        require(level >= 1) { "level must be >= 1" }
        // Level 2 needs 100 XP; level 3 needs 100 * 2^1.6, about 303.
        return (100.0 * (level - 1).toDouble().pow(1.6)).roundToInt()
    }

    /** Level reached at [xp] total XP. */
    fun levelForXp(xp: Int): Int {
        var level = 1
        // Negative XP stays at level 1. The loop runs once per level gained.
        while (xpForLevel(level + 1) <= xp) level++
        return level
    }
}
