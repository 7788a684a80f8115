/*
 * Upgrades the schema from version 6 to 7 by adding four NOT NULL columns to learning_songs.
 */
package com.welneria.guitarnoodle.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@SuppressWarnings("ClassName")
public class AppDb_AutoMigration_6_7_Impl : Migration {
  public constructor() : super(6, 7) {
  }

  override fun migrate(connection: SQLiteConnection) {
    // SQLite needs a default when adding a NOT NULL column, so existing rows get videoKind
    // 'youtube', an empty videoUrl and chordSource, and capo 0.
    connection.execSQL("ALTER TABLE `learning_songs` ADD COLUMN `videoKind` TEXT NOT NULL DEFAULT 'youtube'")
    connection.execSQL("ALTER TABLE `learning_songs` ADD COLUMN `videoUrl` TEXT NOT NULL DEFAULT ''")
    connection.execSQL("ALTER TABLE `learning_songs` ADD COLUMN `capo` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `learning_songs` ADD COLUMN `chordSource` TEXT NOT NULL DEFAULT ''")
  }
}
