/*
 * Row type for the cards table, holding one spaced-repetition card's scheduling values under its
 * id, and converting to and from CardState.
 */
package com.welneria.guitarnoodle.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.welneria.guitarnoodle.engines.CardState

// --- Spaced-repetition cards ---
@Entity(tableName = "cards")
data class CardEntity(
    @PrimaryKey val id: String,
    val lessonId: String,
    val stability: Double,
    val difficulty: Double,
    val state: Int,
    val reps: Int,
    val lapses: Int,
    val dueMs: Long,
    val lastReviewMs: Long?
) {
    /**
     * Drops id and lessonId, because CardState carries only the scheduling fields.
     */
    fun toState() = CardState(stability, difficulty, state, reps, lapses, dueMs, lastReviewMs)
    companion object {
        // A new card has all values zeroed, is due at nowMs and has never been reviewed.
        fun fresh(id: String, lessonId: String, nowMs: Long) =
            CardEntity(id, lessonId, 0.0, 0.0, 0, 0, 0, nowMs, null)
        // A null dueMs is stored as 0, which sorts first under observeAll's dueMs ordering.
        fun from(id: String, lessonId: String, s: CardState) =
            CardEntity(id, lessonId, s.stability, s.difficulty, s.state, s.reps, s.lapses, s.dueMs ?: 0L, s.lastReviewMs)
    }
}
