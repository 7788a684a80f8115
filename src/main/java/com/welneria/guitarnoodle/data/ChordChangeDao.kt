/*
 * Room DAO for chord-change drill runs: insert a run, read the best change count for a pair, and
 * observe all runs, newest first.
 */
package com.welneria.guitarnoodle.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChordChangeDao {
    @Insert
    suspend fun insert(r: ChordChangeRunEntity): Long

    /**
     * Returns null when the pair has no runs, because MAX over zero rows is NULL.
     */
    @Query("SELECT MAX(changes) FROM chord_change_runs WHERE pair = :pair")
    suspend fun best(pair: String): Int?

    @Query("SELECT * FROM chord_change_runs ORDER BY ts DESC")
    fun observeAll(): Flow<List<ChordChangeRunEntity>>
}
