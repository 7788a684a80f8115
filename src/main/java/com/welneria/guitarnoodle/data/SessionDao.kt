/*
 * Room queries on sessions: insert returns the new row id, observeAll emits all sessions with the
 * lowest id first as a Flow, and count returns the total.
 */
package com.welneria.guitarnoodle.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
public interface SessionDao {
  @Insert
  public suspend fun insert(session: SessionEntity): Long

  @Query(value = "SELECT * FROM sessions ORDER BY id ASC")
  public fun observeAll(): Flow<List<SessionEntity>>

  @Query(value = "SELECT COUNT(*) FROM sessions")
  public suspend fun count(): Int
}
