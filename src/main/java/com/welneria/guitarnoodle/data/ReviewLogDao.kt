package com.welneria.guitarnoodle.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/** The log of card reviews, one row per answer. */
@Dao
public interface ReviewLogDao {
  @Insert
  public suspend fun insert(review: ReviewLogEntity): Long

  @Query(value = "SELECT COUNT(*) FROM review_log")
  public suspend fun count(): Int
}
