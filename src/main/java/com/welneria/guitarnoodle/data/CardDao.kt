/*
 * Room DAO for the cards table: bulk insert, single-card update, a count, and a Flow that re-emits
 * the full card list whenever the table changes.
 */
package com.welneria.guitarnoodle.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CardDao {
    /**
     * IGNORE skips any card whose id is already stored, so inserting the same cards again leaves
     * existing rows unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(cards: List<CardEntity>)

    /**
     * Matches on the primary key id; a card not yet stored stays absent and is not inserted.
     */
    @Update
    suspend fun update(card: CardEntity)

    @Query("SELECT * FROM cards")
    fun observeAll(): Flow<List<CardEntity>>

    @Query("SELECT COUNT(*) FROM cards")
    suspend fun count(): Int
}
