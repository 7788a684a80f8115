package com.welneria.guitarnoodle.content

import com.welneria.guitarnoodle.modules.Pillar

/**
 * In-memory handle to all loaded content. Immutable after load.
 */
data class Content(
    val theory: TheoryPack,
    val lessons: LessonsPack,
    val chords: ChordsPack,
    val placement: PlacementPack,
) {
    /**
     * Built once at construction; with duplicate ids, associateBy keeps the last entry.
     */
    private val nodeById: Map<String, TheoryNode> = theory.nodes.associateBy { it.id }
    private val lessonById: Map<String, Lesson> = lessons.lessons.associateBy { it.id }
    private val chordById: Map<String, ChordDef> = chords.chords.associateBy { it.id }

    /**
     * Lookups return null for unknown ids rather than throwing.
     */
    fun node(id: String): TheoryNode? = nodeById[id]
    fun lesson(id: String): Lesson? = lessonById[id]
    fun chord(id: String): ChordDef? = chordById[id]

    /** All lessons tagged to a pillar, ordered by level. */
    fun lessonsFor(p: Pillar): List<Lesson> =
        lessons.lessons.filter { it.pillar == p.name }.sortedBy { it.level }

    /**
     * Recomputed on every read by summing card counts across all lessons.
     */
    val cardCount: Int
        get() = lessons.lessons.sumOf { it.cards.size }

    companion object {
        /** Global card id built from the lesson id and the card's index. */
        fun cardId(lessonId: String, index: Int): String = "$lessonId#$index"
    }
}
