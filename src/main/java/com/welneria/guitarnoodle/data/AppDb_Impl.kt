package com.welneria.guitarnoodle.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDb_Impl : AppDb() {
  private val _songDao: Lazy<SongDao> = lazy {
    SongDao_Impl(this)
  }

  private val _recordingDao: Lazy<RecordingDao> = lazy {
    RecordingDao_Impl(this)
  }

  private val _learningSongDao: Lazy<LearningSongDao> = lazy {
    LearningSongDao_Impl(this)
  }

  private val _chordChangeDao: Lazy<ChordChangeDao> = lazy {
    ChordChangeDao_Impl(this)
  }

  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  private val _attemptDao: Lazy<AttemptDao> = lazy {
    AttemptDao_Impl(this)
  }

  private val _cardDao: Lazy<CardDao> = lazy {
    CardDao_Impl(this)
  }

  private val _reviewLogDao: Lazy<ReviewLogDao> = lazy {
    ReviewLogDao_Impl(this)
  }

  private val _skillDao: Lazy<SkillDao> = lazy {
    SkillDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7, "1d83b83cbdfb34fcc514890f759a716b", "21fc2fa086b32259f625198684ee5c9c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, `effectiveSec` INTEGER NOT NULL, `pillar` TEXT NOT NULL, `moduleId` TEXT NOT NULL, `epochDay` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `attempts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `moduleId` TEXT NOT NULL, `itemRef` TEXT NOT NULL, `ts` INTEGER NOT NULL, `ok` INTEGER NOT NULL, `cents` REAL, `timingMs` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cards` (`id` TEXT NOT NULL, `lessonId` TEXT NOT NULL, `stability` REAL NOT NULL, `difficulty` REAL NOT NULL, `state` INTEGER NOT NULL, `reps` INTEGER NOT NULL, `lapses` INTEGER NOT NULL, `dueMs` INTEGER NOT NULL, `lastReviewMs` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `review_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cardId` TEXT NOT NULL, `ts` INTEGER NOT NULL, `rating` INTEGER NOT NULL, `stateBefore` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `skills` (`skill` TEXT NOT NULL, `elo` REAL NOT NULL, `answered` INTEGER NOT NULL, PRIMARY KEY(`skill`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chord_change_runs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pair` TEXT NOT NULL, `changes` INTEGER NOT NULL, `seconds` INTEGER NOT NULL, `ts` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `songs` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `ext` TEXT NOT NULL, `addedMs` INTEGER NOT NULL, `trackIndex` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT NOT NULL, `label` TEXT NOT NULL, `createdMs` INTEGER NOT NULL, `epochDay` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `sampleRate` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `learning_songs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `keyText` TEXT NOT NULL, `chords` TEXT NOT NULL, `hiddenChords` TEXT NOT NULL, `videoId` TEXT NOT NULL, `startSec` INTEGER NOT NULL, `notes` TEXT NOT NULL, `addedMs` INTEGER NOT NULL, `updatedMs` INTEGER NOT NULL, `videoKind` TEXT NOT NULL DEFAULT 'youtube', `videoUrl` TEXT NOT NULL DEFAULT '', `capo` INTEGER NOT NULL DEFAULT 0, `chordSource` TEXT NOT NULL DEFAULT '')")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1d83b83cbdfb34fcc514890f759a716b')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `cards`")
        connection.execSQL("DROP TABLE IF EXISTS `review_log`")
        connection.execSQL("DROP TABLE IF EXISTS `skills`")
        connection.execSQL("DROP TABLE IF EXISTS `chord_change_runs`")
        connection.execSQL("DROP TABLE IF EXISTS `songs`")
        connection.execSQL("DROP TABLE IF EXISTS `recordings`")
        connection.execSQL("DROP TABLE IF EXISTS `learning_songs`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("startMs", TableInfo.Column("startMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("endMs", TableInfo.Column("endMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("effectiveSec", TableInfo.Column("effectiveSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("pillar", TableInfo.Column("pillar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("moduleId", TableInfo.Column("moduleId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("epochDay", TableInfo.Column("epochDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions)
        val _existingSessions: TableInfo = read(connection, "sessions")
        if (!_infoSessions.equals(_existingSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sessions(com.welneria.guitarnoodle.data.SessionEntity).
              | Expected:
              |""".trimMargin() + _infoSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSessions)
        }
        val _columnsAttempts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAttempts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("moduleId", TableInfo.Column("moduleId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("itemRef", TableInfo.Column("itemRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("ts", TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("ok", TableInfo.Column("ok", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("cents", TableInfo.Column("cents", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttempts.put("timingMs", TableInfo.Column("timingMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAttempts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAttempts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAttempts: TableInfo = TableInfo("attempts", _columnsAttempts, _foreignKeysAttempts, _indicesAttempts)
        val _existingAttempts: TableInfo = read(connection, "attempts")
        if (!_infoAttempts.equals(_existingAttempts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |attempts(com.welneria.guitarnoodle.data.AttemptEntity).
              | Expected:
              |""".trimMargin() + _infoAttempts + """
              |
              | Found:
              |""".trimMargin() + _existingAttempts)
        }
        val _columnsCards: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCards.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("lessonId", TableInfo.Column("lessonId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("stability", TableInfo.Column("stability", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("difficulty", TableInfo.Column("difficulty", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("state", TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("reps", TableInfo.Column("reps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("lapses", TableInfo.Column("lapses", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("dueMs", TableInfo.Column("dueMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("lastReviewMs", TableInfo.Column("lastReviewMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCards: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCards: TableInfo = TableInfo("cards", _columnsCards, _foreignKeysCards, _indicesCards)
        val _existingCards: TableInfo = read(connection, "cards")
        if (!_infoCards.equals(_existingCards)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cards(com.welneria.guitarnoodle.data.CardEntity).
              | Expected:
              |""".trimMargin() + _infoCards + """
              |
              | Found:
              |""".trimMargin() + _existingCards)
        }
        val _columnsReviewLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReviewLog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("cardId", TableInfo.Column("cardId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("ts", TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("rating", TableInfo.Column("rating", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewLog.put("stateBefore", TableInfo.Column("stateBefore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReviewLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReviewLog: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReviewLog: TableInfo = TableInfo("review_log", _columnsReviewLog, _foreignKeysReviewLog, _indicesReviewLog)
        val _existingReviewLog: TableInfo = read(connection, "review_log")
        if (!_infoReviewLog.equals(_existingReviewLog)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |review_log(com.welneria.guitarnoodle.data.ReviewLogEntity).
              | Expected:
              |""".trimMargin() + _infoReviewLog + """
              |
              | Found:
              |""".trimMargin() + _existingReviewLog)
        }
        val _columnsSkills: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSkills.put("skill", TableInfo.Column("skill", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSkills.put("elo", TableInfo.Column("elo", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSkills.put("answered", TableInfo.Column("answered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSkills: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSkills: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSkills: TableInfo = TableInfo("skills", _columnsSkills, _foreignKeysSkills, _indicesSkills)
        val _existingSkills: TableInfo = read(connection, "skills")
        if (!_infoSkills.equals(_existingSkills)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |skills(com.welneria.guitarnoodle.data.SkillEntity).
              | Expected:
              |""".trimMargin() + _infoSkills + """
              |
              | Found:
              |""".trimMargin() + _existingSkills)
        }
        val _columnsChordChangeRuns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChordChangeRuns.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChordChangeRuns.put("pair", TableInfo.Column("pair", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChordChangeRuns.put("changes", TableInfo.Column("changes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChordChangeRuns.put("seconds", TableInfo.Column("seconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChordChangeRuns.put("ts", TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChordChangeRuns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChordChangeRuns: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChordChangeRuns: TableInfo = TableInfo("chord_change_runs", _columnsChordChangeRuns, _foreignKeysChordChangeRuns, _indicesChordChangeRuns)
        val _existingChordChangeRuns: TableInfo = read(connection, "chord_change_runs")
        if (!_infoChordChangeRuns.equals(_existingChordChangeRuns)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chord_change_runs(com.welneria.guitarnoodle.data.ChordChangeRunEntity).
              | Expected:
              |""".trimMargin() + _infoChordChangeRuns + """
              |
              | Found:
              |""".trimMargin() + _existingChordChangeRuns)
        }
        val _columnsSongs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSongs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("ext", TableInfo.Column("ext", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("addedMs", TableInfo.Column("addedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSongs.put("trackIndex", TableInfo.Column("trackIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSongs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSongs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSongs: TableInfo = TableInfo("songs", _columnsSongs, _foreignKeysSongs, _indicesSongs)
        val _existingSongs: TableInfo = read(connection, "songs")
        if (!_infoSongs.equals(_existingSongs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |songs(com.welneria.guitarnoodle.data.SongEntity).
              | Expected:
              |""".trimMargin() + _infoSongs + """
              |
              | Found:
              |""".trimMargin() + _existingSongs)
        }
        val _columnsRecordings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("createdMs", TableInfo.Column("createdMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("epochDay", TableInfo.Column("epochDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("sampleRate", TableInfo.Column("sampleRate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordings: TableInfo = TableInfo("recordings", _columnsRecordings, _foreignKeysRecordings, _indicesRecordings)
        val _existingRecordings: TableInfo = read(connection, "recordings")
        if (!_infoRecordings.equals(_existingRecordings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recordings(com.welneria.guitarnoodle.data.RecordingEntity).
              | Expected:
              |""".trimMargin() + _infoRecordings + """
              |
              | Found:
              |""".trimMargin() + _existingRecordings)
        }
        val _columnsLearningSongs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLearningSongs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("keyText", TableInfo.Column("keyText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("chords", TableInfo.Column("chords", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("hiddenChords", TableInfo.Column("hiddenChords", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("videoId", TableInfo.Column("videoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("startSec", TableInfo.Column("startSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("addedMs", TableInfo.Column("addedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("updatedMs", TableInfo.Column("updatedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("videoKind", TableInfo.Column("videoKind", "TEXT", true, 0, "'youtube'", TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("videoUrl", TableInfo.Column("videoUrl", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("capo", TableInfo.Column("capo", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsLearningSongs.put("chordSource", TableInfo.Column("chordSource", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLearningSongs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLearningSongs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLearningSongs: TableInfo = TableInfo("learning_songs", _columnsLearningSongs, _foreignKeysLearningSongs, _indicesLearningSongs)
        val _existingLearningSongs: TableInfo = read(connection, "learning_songs")
        if (!_infoLearningSongs.equals(_existingLearningSongs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |learning_songs(com.welneria.guitarnoodle.data.LearningSongEntity).
              | Expected:
              |""".trimMargin() + _infoLearningSongs + """
              |
              | Found:
              |""".trimMargin() + _existingLearningSongs)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sessions", "attempts", "cards", "review_log", "skills", "chord_change_runs", "songs", "recordings", "learning_songs")
  }

  public override fun clearAllTables() {
    super.performClear(false, "sessions", "attempts", "cards", "review_log", "skills", "chord_change_runs", "songs", "recordings", "learning_songs")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SongDao::class, SongDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingDao::class, RecordingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LearningSongDao::class, LearningSongDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChordChangeDao::class, ChordChangeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AttemptDao::class, AttemptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CardDao::class, CardDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReviewLogDao::class, ReviewLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SkillDao::class, SkillDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(AppDb_AutoMigration_1_2_Impl())
    _autoMigrations.add(AppDb_AutoMigration_2_3_Impl())
    _autoMigrations.add(AppDb_AutoMigration_3_4_Impl())
    _autoMigrations.add(AppDb_AutoMigration_4_5_Impl())
    _autoMigrations.add(AppDb_AutoMigration_5_6_Impl())
    _autoMigrations.add(AppDb_AutoMigration_6_7_Impl())
    return _autoMigrations
  }

  public override fun songs(): SongDao = _songDao.value

  public override fun recordings(): RecordingDao = _recordingDao.value

  public override fun learningSongs(): LearningSongDao = _learningSongDao.value

  public override fun chordChanges(): ChordChangeDao = _chordChangeDao.value

  public override fun sessions(): SessionDao = _sessionDao.value

  public override fun attempts(): AttemptDao = _attemptDao.value

  public override fun cards(): CardDao = _cardDao.value

  public override fun reviewLog(): ReviewLogDao = _reviewLogDao.value

  public override fun skills(): SkillDao = _skillDao.value
}
