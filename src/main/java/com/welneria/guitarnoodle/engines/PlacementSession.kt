package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.modules.Pillar
import kotlin.math.abs

/**
 * Mutable session state for a one-shot placement. Asks up to [perPillar] questions per pillar,
 * adapts difficulty per pillar via [Elo], and yields a per-pillar rating.
 */
class PlacementSession(private val items: List<PlacementItemSpec>, private val perPillar: Int = 3, private val k: Double = 40.0) {

    // Every pillar starts at 1000.
    private val ratings = Pillar.entries.associateWith { Elo.START }.toMutableMap()
    private val asked = mutableSetOf<String>()
    /**
     * Seeded with 0 for every pillar so getValue never throws.
     */
    private val answeredBy = mutableMapOf<Pillar, Int>().also { m -> Pillar.entries.forEach { p -> m[p] = 0 } }

    /** Count of items answered so far. */
    val answeredCount: Int get() = asked.size

    /** Per-pillar rating (mutable while the session is in progress). */
    fun rating(p: Pillar): Double = ratings.getValue(p)

    /** Snapshot of the per-pillar ratings. */
    fun ratings(): Map<Pillar, Double> = ratings.toMap()

    /** Map ratings to levels via [Elo.levelFor]. */
    fun levels(): Map<Pillar, Int> = ratings.mapValues { Elo.levelFor(it.value) }

    /**
     * Pick the next item: among pillars answered fewer than [perPillar] times that still have
     * unasked items, take the one with the fewest answers, then the item whose difficulty is
     * closest to that pillar's current rating. Returns null when nothing is left to ask.
     */
    fun next(): PlacementItemSpec? {
        val need = Pillar.entries.filter { answeredBy.getValue(it) < perPillar && items.any { item -> item.pillar == it && item.id !in asked } }
        // sortedBy is stable, so ties go to the pillar declared first in Pillar.entries.
        val p = need.sortedBy { answeredBy.getValue(it) }.firstOrNull() ?: return null
        val r = ratings.getValue(p)
        // Never empty, because need keeps only pillars with an unasked item. On equal distances
        // the earliest item in items wins.
        return items.filter { it.pillar == p && it.id !in asked }
            .minBy { abs(it.difficulty - r) }
    }

    /** Record an answer and update the pillar's rating. */
    fun answer(item: PlacementItemSpec, correct: Boolean) {
        // Checked before any mutation, so a repeated id throws and leaves the session unchanged.
        require(item.id !in asked) { "already answered ${item.id}" }
        asked += item.id
        // perPillar is not checked here, so extra answers still move the rating.
        ratings[item.pillar] = Elo.update(ratings.getValue(item.pillar), item.difficulty, correct, k)
        answeredBy[item.pillar] = answeredBy.getValue(item.pillar) + 1
    }
}
