/*
 * Room queries on songs looked up by string id: insert replaces any conflicting row, and
 * observeAll streams all songs sorted by title with ASCII case ignored.
 */
package com.welneria.guitarnoodle.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
public interface SongDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun insert(song: SongEntity)

  @Query(value = "SELECT * FROM songs ORDER BY title COLLATE NOCASE")
  public fun observeAll(): Flow<List<SongEntity>>

  @Query(value = "SELECT * FROM songs WHERE id = :id")
  public suspend fun get(id: String): SongEntity?

  @Query(value = "SELECT COUNT(*) FROM songs")
  public suspend fun count(): Int

  /**
   * An id with no matching row deletes nothing and does not throw.
   */
  @Query(value = "DELETE FROM songs WHERE id = :id")
  public suspend fun delete(id: String)
}
