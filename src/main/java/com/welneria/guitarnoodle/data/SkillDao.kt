/*
 * Room queries on skills: upsert replaces a row with the same skill key, observeAll streams the
 * whole table, and get returns null for an unknown skill.
 */
package com.welneria.guitarnoodle.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
public interface SkillDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun upsert(entity: SkillEntity)

  @Query(value = "SELECT * FROM skills")
  public fun observeAll(): Flow<List<SkillEntity>>

  @Query(value = "SELECT * FROM skills WHERE skill = :skill")
  public suspend fun get(skill: String): SkillEntity?
}
