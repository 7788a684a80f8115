/*
 * Maps one review_log row; leaving id at its default 0 lets SQLite assign the key on insert.
 */
package com.welneria.guitarnoodle.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "review_log")
public data class ReviewLogEntity(
  @PrimaryKey(autoGenerate = true)
  public val id: Long = 0,
  @ColumnInfo
  public val cardId: String,
  @ColumnInfo
  public val ts: Long,
  @ColumnInfo
  public val rating: Int,
  @ColumnInfo
  public val stateBefore: Int,
)
