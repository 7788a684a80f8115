/*
 * Declares the app's Room database over nine entity tables at schema version 7 and hands out one
 * DAO per table. build opens the file guitarnoodle.db, and the autoMigrations list moves an older
 * installed schema forward one version step at a time until it reaches 7.
 */
package com.welneria.guitarnoodle.data

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [AttemptEntity::class, SessionEntity::class, SongEntity::class, SkillEntity::class,
        CardEntity::class, ReviewLogEntity::class, ChordChangeRunEntity::class,
        RecordingEntity::class, LearningSongEntity::class],
    version = 7,
    autoMigrations = [AutoMigration(1, 2), AutoMigration(2, 3), AutoMigration(3, 4), AutoMigration(4, 5), AutoMigration(5, 6), AutoMigration(6, 7)],
)
abstract class AppDb : RoomDatabase() {
    abstract fun attempts(): AttemptDao
    abstract fun sessions(): SessionDao
    abstract fun songs(): SongDao
    abstract fun skills(): SkillDao
    abstract fun cards(): CardDao
    abstract fun reviewLog(): ReviewLogDao
    abstract fun chordChanges(): ChordChangeDao
    abstract fun recordings(): RecordingDao
    abstract fun learningSongs(): LearningSongDao

    companion object {
        /**
         * Uses the application context so the database does not keep an Activity alive; each call
         * builds a new database instance, so callers should create one and share it.
         */
        fun build(ctx: Context): AppDb =
            Room.databaseBuilder(ctx.applicationContext, AppDb::class.java, "guitarnoodle.db").build()
    }
}
