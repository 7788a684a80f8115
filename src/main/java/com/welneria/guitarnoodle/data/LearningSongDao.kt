/*
 * Room data-access contract for the learning_songs table: insert, full-row update, lookup, count
 * and delete by id, plus a live list ordered by most recent update.
 */
package com.welneria.guitarnoodle.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LearningSongDao {
    /**
     * A duplicate id makes the insert fail instead of replacing the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(s: LearningSongEntity): Long

    @Update
    suspend fun update(s: LearningSongEntity)

    @Query("SELECT * FROM learning_songs ORDER BY updatedMs DESC")
    fun observeAll(): Flow<List<LearningSongEntity>>

    @Query("SELECT * FROM learning_songs WHERE id = :id")
    suspend fun get(id: Long): LearningSongEntity?

    @Query("SELECT COUNT(*) FROM learning_songs")
    suspend fun count(): Int

    @Query("DELETE FROM learning_songs WHERE id = :id")
    suspend fun delete(id: Long)
}
