/*
 * Room migration from schema version 3 to 4 that creates the songs table keyed by id, where only
 * trackIndex may be null; IF NOT EXISTS leaves an existing table untouched.
 */
package com.welneria.guitarnoodle.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@SuppressWarnings("ClassName")
public class AppDb_AutoMigration_3_4_Impl : Migration {
  public constructor() : super(3, 4) {
  }

  override fun migrate(connection: SQLiteConnection) {
    // Only adds the imported-songs library; no other migration creates songs.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `songs` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `ext` TEXT NOT NULL, `addedMs` INTEGER NOT NULL, `trackIndex` INTEGER, PRIMARY KEY(`id`))")
  }
}
