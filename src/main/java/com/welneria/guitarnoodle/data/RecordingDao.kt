package com.welneria.guitarnoodle.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Saved takes of the recorder. */
@Dao
interface RecordingDao {
    @Insert
    suspend fun insert(e: RecordingEntity): Long

    @Query("DELETE FROM recordings WHERE id = :id")
    suspend fun delete(id: Long)

    /** Newest take first, as the recorder lists them. */
    @Query("SELECT * FROM recordings ORDER BY createdMs DESC")
    fun observeAll(): Flow<List<RecordingEntity>>
}
