package com.welneria.guitarnoodle.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each row is one session. Leave id at 0 so the insert assigns a key.
 */
@Entity(tableName = "sessions")
public data class SessionEntity(
  @PrimaryKey(autoGenerate = true)
  public val id: Long = 0,
  @ColumnInfo
  public val startMs: Long,
  @ColumnInfo
  public val endMs: Long,
  @ColumnInfo
  public val effectiveSec: Int,
  @ColumnInfo
  public val pillar: String,
  @ColumnInfo
  public val moduleId: String,
  @ColumnInfo
  public val epochDay: Long,
)
