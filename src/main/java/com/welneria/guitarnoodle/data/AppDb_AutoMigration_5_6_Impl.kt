/*
 * Upgrades the schema from version 5 to 6 by creating the learning_songs table.
 */
package com.welneria.guitarnoodle.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@SuppressWarnings("ClassName")
public class AppDb_AutoMigration_5_6_Impl : Migration {
  public constructor() : super(5, 6) {
  }

  override fun migrate(connection: SQLiteConnection) {
    // Every column except id is NOT NULL, so each text field must be given a non-null value; the
    // step to version 7 adds four more columns here.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `learning_songs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `keyText` TEXT NOT NULL, `chords` TEXT NOT NULL, `hiddenChords` TEXT NOT NULL, `videoId` TEXT NOT NULL, `startSec` INTEGER NOT NULL, `notes` TEXT NOT NULL, `addedMs` INTEGER NOT NULL, `updatedMs` INTEGER NOT NULL)")
  }
}
