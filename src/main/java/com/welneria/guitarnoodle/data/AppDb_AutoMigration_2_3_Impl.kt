/*
 * Upgrades the schema from version 2 to 3 by adding the chord_change_runs table; IF NOT EXISTS
 * leaves an already present table as it is.
 */
package com.welneria.guitarnoodle.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@SuppressWarnings("ClassName")
public class AppDb_AutoMigration_2_3_Impl : Migration {
  public constructor() : super(2, 3) {
  }

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `chord_change_runs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pair` TEXT NOT NULL, `changes` INTEGER NOT NULL, `seconds` INTEGER NOT NULL, `ts` INTEGER NOT NULL)")
  }
}
