/*
 * Room DAO for the attempts table: inserts one attempt at a time, counts them, and reads them
 * newest first, either across three note-reading modules or for a single named module.
 */
package com.welneria.guitarnoodle.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface AttemptDao {
    /**
     * Returns the row id of the new row.
     */
    @Insert
    suspend fun insert(a: AttemptEntity): Long

    @Query("SELECT COUNT(*) FROM attempts")
    suspend fun count(): Int

    // Note-reading modules only: fretboard + sight + mistake-gym.
    @Query("SELECT * FROM attempts WHERE moduleId IN ('fretboard_finder', 'sight_reading', 'mistake_gym') ORDER BY ts DESC LIMIT 800")
    suspend fun noteAttempts(): List<AttemptEntity>

    /**
     * Unlike noteAttempts this has no LIMIT, so it returns every stored row for the module.
     */
    @Query("SELECT * FROM attempts WHERE moduleId = :module ORDER BY ts DESC")
    suspend fun noteAttemptsFor(module: String): List<AttemptEntity>
}
