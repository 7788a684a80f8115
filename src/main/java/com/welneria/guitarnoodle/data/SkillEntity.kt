/*
 * Maps one skills row keyed by the skill string, so each skill has at most one row.
 */
package com.welneria.guitarnoodle.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "skills")
public data class SkillEntity(
  @PrimaryKey
  public val skill: String,
  @ColumnInfo
  public val elo: Double,
  @ColumnInfo
  public val answered: Int,
)
