/*
 * Upgrades the schema from version 1 to 2 by creating the cards, review_log and skills tables; no
 * existing table is altered, so rows already stored are kept.
 */
package com.welneria.guitarnoodle.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@SuppressWarnings("ClassName")
public class AppDb_AutoMigration_1_2_Impl : Migration {
  public constructor() : super(1, 2) {
  }

  override fun migrate(connection: SQLiteConnection) {
    // cards is keyed on a text id, and lastReviewMs is its only nullable column.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `cards` (`id` TEXT NOT NULL, `lessonId` TEXT NOT NULL, `stability` REAL NOT NULL, `difficulty` REAL NOT NULL, `state` INTEGER NOT NULL, `reps` INTEGER NOT NULL, `lapses` INTEGER NOT NULL, `dueMs` INTEGER NOT NULL, `lastReviewMs` INTEGER, PRIMARY KEY(`id`))")
    // AUTOINCREMENT means SQLite never reuses a review_log id, even after rows are deleted.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `review_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cardId` TEXT NOT NULL, `ts` INTEGER NOT NULL, `rating` INTEGER NOT NULL, `stateBefore` INTEGER NOT NULL)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `skills` (`skill` TEXT NOT NULL, `elo` REAL NOT NULL, `answered` INTEGER NOT NULL, PRIMARY KEY(`skill`))")
  }
}
