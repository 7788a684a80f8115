/*
 * Runs the data layer through the launched app. It covers the database reached through
 * GuitarNoodleApp.db, each DAO's insert, query and conflict rules, and Prefs values kept across a
 * relaunch. It also covers a version-3 file written by hand, which the app must migrate when it
 * opens. Seeding the starter learning songs is the first write, so the tests poll for it before
 * touching tables.
 */
package com.welneria.guitarnoodle

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.welneria.guitarnoodle.data.AttemptEntity
import com.welneria.guitarnoodle.data.CardEntity
import com.welneria.guitarnoodle.data.ChordChangeRunEntity
import com.welneria.guitarnoodle.data.LearningSongEntity
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.data.RecordingEntity
import com.welneria.guitarnoodle.data.ReviewLogEntity
import com.welneria.guitarnoodle.data.SessionEntity
import com.welneria.guitarnoodle.data.SkillEntity
import com.welneria.guitarnoodle.data.SongEntity
import com.welneria.guitarnoodle.start.Drive
import com.welneria.guitarnoodle.stubs.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer as the program uses it: its database, every DAO on it, prefs across a restart, an old database. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() { Drive.rule = rule; StandIns.install() }

    /**
     * A getter, so each use reads db from the current application object after launch or relaunch.
     */
    private val db get() = (Drive.app as GuitarNoodleApp).db

    /** Waits until the app has seeded its starter songs, which is its first write to the database. */
    private fun seeded(): Int {
        // Polls up to 40 times, with 100 ms passing between tries (about four seconds), and
        // returns the learning-song count as soon as it is above zero; 0 means seeding never
        // showed up.
        repeat(40) { val n = runBlocking { db.learningSongs().count() }; if (n > 0) return n; Drive.pass(100) }
        return 0
    }

    @Test fun databaseOpensFromTheProgramAndEveryDaoWorks() {
        Prefs(Drive.app).onboarded = true
        Drive.launch()
        val starters = seeded()
        assertTrue(starters > 0)
        // The migration test writes its old schema to this same guitarnoodle.db path.
        assertTrue(Drive.app.getDatabasePath("guitarnoodle.db").exists())
        runBlocking {
            // Learning songs: the version-7 defaults, update moves a song to the top, ABORT on a taken id.
            val ls = db.learningSongs()
            val id = ls.insert(LearningSongEntity(title = "T", artist = "A", keyText = "G", chords = "G C D", addedMs = 1, updatedMs = 1))
            val got = ls.get(id)!!
            // Only title, artist, key, chords and times are given, so videoKind and capo come from
            // the entity's defaults.
            assertEquals("youtube" to 0, got.videoKind to got.capo)
            ls.update(got.copy(updatedMs = Long.MAX_VALUE, capo = 2))
            // An updatedMs of Long.MAX_VALUE is larger than any seeded song's, so the edited song
            // must come first in observeAll.
            assertEquals(id to 2, ls.observeAll().first().first().let { it.id to it.capo })
            // got still holds its assigned id, so inserting it again collides with the stored row
            // and must fail instead of replacing it.
            assertTrue(runCatching { ls.insert(got) }.isFailure)
            ls.delete(id)
            // After the delete the count returns to the seeded number, so the insert and delete
            // left no other rows.
            assertNull(ls.get(id)); assertEquals(starters, ls.count())

            // Recordings come back newest first and go by id.
            val rec = db.recordings()
            val old = rec.insert(RecordingEntity(fileName = "a.wav", label = "old", createdMs = 100, epochDay = 1, durationMs = 2000, sampleRate = 44100))
            rec.insert(RecordingEntity(fileName = "b.wav", label = "new", createdMs = 200, epochDay = 1, durationMs = 1000, sampleRate = 48000))
            // createdMs 200 is newer than 100, so the recording labelled new is listed first.
            assertEquals(listOf("new", "old"), rec.observeAll().first().map { it.label })
            rec.delete(old)
            assertEquals(listOf("b.wav"), rec.observeAll().first().map { it.fileName })

            // Sessions in insert order.
            val s = db.sessions()
            s.insert(SessionEntity(startMs = 1, endMs = 2, effectiveSec = 60, pillar = "Ear", moduleId = "ear_gym", epochDay = 5))
            s.insert(SessionEntity(startMs = 3, endMs = 4, effectiveSec = 30, pillar = "Knowledge", moduleId = "boss_battle", epochDay = 5))
            assertEquals(listOf("ear_gym", "boss_battle"), s.observeAll().first().map { it.moduleId })
            assertEquals(2, s.count())

            // Attempts: a null measurement stays null; only the note modules count as note attempts.
            val at = db.attempts()
            at.insert(AttemptEntity(moduleId = "sight_reading", itemRef = "E4", ts = 10, ok = false, cents = null, timingMs = null))
            at.insert(AttemptEntity(moduleId = "strum_trainer", itemRef = "p1", ts = 20, ok = true, cents = null, timingMs = 12))
            // sight_reading counts as a note module and strum_trainer does not, yet
            // noteAttemptsFor still returns rows for whatever module it is given.
            assertEquals(listOf("E4"), at.noteAttempts().map { it.itemRef })
            assertEquals(12, at.noteAttemptsFor("strum_trainer").single().timingMs)
            assertNull(at.noteAttempts().single().cents); assertEquals(2, at.count())

            // Songs: REPLACE overwrites by id, and the library goes by title, whatever the case.
            val so = db.songs()
            so.insert(SongEntity("x", "beta", "A", "gp5", 1, null))
            so.insert(SongEntity("y", "Alpha", "B", "xml", 2, 0))
            // This has the same id x as the first insert, so the row is replaced: the title
            // becomes Beta, trackIndex becomes 1, and two songs remain.
            so.insert(SongEntity("x", "Beta", "A", "gp5", 3, 1))
            assertEquals(listOf("Alpha", "Beta"), so.observeAll().first().map { it.title })
            assertEquals(1, so.get("x")!!.trackIndex); so.delete("y"); assertEquals(1, so.count())

            // Skills: one row per key.
            db.skills().upsert(SkillEntity("pillar:Ear", 1000.0, 1))
            db.skills().upsert(SkillEntity("pillar:Ear", 1100.0, 2))
            // The second upsert on pillar:Ear replaces elo 1000 with 1100 instead of adding a row.
            assertEquals(1100.0, db.skills().get("pillar:Ear")!!.elo, 0.0)
            assertEquals(1, db.skills().observeAll().first().size)

            // Cards: IGNORE keeps the stored card; update reschedules it. Reviews are logged.
            val c = CardEntity.fresh("l1#0", "l1", 50)
            db.cards().insertAll(listOf(c)); db.cards().insertAll(listOf(c.copy(reps = 9)))
            db.cards().update(c.copy(dueMs = 999))
            // The second insertAll carried the same id with reps 9 and was dropped, so reps stays
            // 0, while update set dueMs to 999.
            assertEquals(999L to 0, db.cards().observeAll().first().single().let { it.dueMs to it.reps })
            db.reviewLog().insert(ReviewLogEntity(cardId = "l1#0", ts = 60, rating = 3, stateBefore = 0))
            assertEquals(1, db.reviewLog().count())

            // Chord-change runs: best is the most changes for that pair, null for an unplayed pair.
            val cc = db.chordChanges()
            cc.insert(ChordChangeRunEntity(pair = "G-C", changes = 20, seconds = 60, ts = 1))
            cc.insert(ChordChangeRunEntity(pair = "G-C", changes = 31, seconds = 60, ts = 2))
            // best gives 31 from runs of 20 and 31 for G-C; a pair with no runs gives null.
            assertEquals(31, cc.best("G-C")); assertNull(cc.best("D-A"))
            // observeAll lists the runs newest ts first.
            assertEquals(listOf(2L, 1L), cc.observeAll().first().map { it.ts })
        }
    }

    @Test fun prefsSurviveARestartOfTheActivity() {
        Drive.launch()
        assertTrue(Drive.shows("Welcome"))
        Drive.tap("Learn theory"); Drive.tap("I play left-handed"); Drive.tap("Start playing")
        Drive.tap("Tools"); Drive.tap("Tuner"); Drive.grantMic()
        Drive.tap("+"); Drive.tap("+")
        assertTrue(Drive.shows("A4 = 442 Hz"))
        // The relaunch restarts the activity, so the onboarding answers, left-handedness and tuner
        // reference must all come back from Prefs.
        Drive.relaunch()
        assertFalse(Drive.shows("Welcome"))
        Drive.tap("Tools"); Drive.tap("Tuner")
        assertTrue(Drive.shows("A4 = 442 Hz"))
        val p = Prefs(Drive.app)
        // goal holds the text of the button chosen during onboarding.
        assertEquals("Learn theory", p.goal); assertTrue(p.leftHanded); assertEquals(442.0, p.a4Hz, 0.0)
    }

    @Test fun aVersion3DatabaseMigratesWhenTheProgramOpensIt() {
        // The tables of version 3, with one practice session in them.
        SQLiteDatabase.openOrCreateDatabase(Drive.app.getDatabasePath("guitarnoodle.db").apply { parentFile?.mkdirs() }, null).use { old ->
            old.execSQL("CREATE TABLE `sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, `effectiveSec` INTEGER NOT NULL, `pillar` TEXT NOT NULL, `moduleId` TEXT NOT NULL, `epochDay` INTEGER NOT NULL)")
            // Each CREATE statement gives a version-3 table with its columns, primary keys and
            // nullability; the migrations start from exactly this shape.
            old.execSQL("CREATE TABLE `attempts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `moduleId` TEXT NOT NULL, `itemRef` TEXT NOT NULL, `ts` INTEGER NOT NULL, `ok` INTEGER NOT NULL, `cents` REAL, `timingMs` INTEGER)")
            old.execSQL("CREATE TABLE `cards` (`id` TEXT NOT NULL, `lessonId` TEXT NOT NULL, `stability` REAL NOT NULL, `difficulty` REAL NOT NULL, `state` INTEGER NOT NULL, `reps` INTEGER NOT NULL, `lapses` INTEGER NOT NULL, `dueMs` INTEGER NOT NULL, `lastReviewMs` INTEGER, PRIMARY KEY(`id`))")
            old.execSQL("CREATE TABLE `review_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cardId` TEXT NOT NULL, `ts` INTEGER NOT NULL, `rating` INTEGER NOT NULL, `stateBefore` INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE `skills` (`skill` TEXT NOT NULL, `elo` REAL NOT NULL, `answered` INTEGER NOT NULL, PRIMARY KEY(`skill`))")
            old.execSQL("CREATE TABLE `chord_change_runs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pair` TEXT NOT NULL, `changes` INTEGER NOT NULL, `seconds` INTEGER NOT NULL, `ts` INTEGER NOT NULL)")
            old.execSQL("INSERT INTO sessions (startMs, endMs, effectiveSec, pillar, moduleId, epochDay) VALUES (?, ?, ?, ?, ?, ?)",
                arrayOf<Any>(1L, 2L, 600, "Ear", "ear_gym", 5L))
            // Setting version 3 makes the app's open run its migrations from 3 upward; a fresh
            // SQLite file would otherwise carry user version 0.
            old.version = 3
        }
        Prefs(Drive.app).onboarded = true
        Drive.launch()
        // The program opened it: 3→4 made songs, 4→5 recordings, 5→6 and 6→7 learning songs, seeded.
        assertTrue(seeded() > 0)
        runBlocking {
            // The one session inserted at version 3 must survive every migration with its moduleId
            // intact.
            assertEquals("ear_gym", db.sessions().observeAll().first().single().moduleId)
            // Inserting into songs shows the table exists after the migrations, and the recordings
            // table exists and starts empty.
            db.songs().insert(SongEntity("s", "Song", "", "gp5", 1, null))
            assertEquals(1, db.songs().count())
            assertTrue(db.recordings().observeAll().first().isEmpty())
        }
    }
}
