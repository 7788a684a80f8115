/*
 * Upgrades the schema from version 4 to 5 by adding the recordings table; every column but the
 * autoincrementing id is NOT NULL, so each inserted row must supply all six values.
 */
package com.welneria.guitarnoodle.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@SuppressWarnings("ClassName")
public class AppDb_AutoMigration_4_5_Impl : Migration {
  public constructor() : super(4, 5) {
  }

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT NOT NULL, `label` TEXT NOT NULL, `createdMs` INTEGER NOT NULL, `epochDay` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `sampleRate` INTEGER NOT NULL)")
  }
}
