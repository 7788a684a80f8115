/*
 * Implements the learning-song DAO over a RoomDatabase using plain SQL statements. The init block
 * builds one insert adapter and one update adapter, each pairing its SQL with a bind step that
 * copies the fifteen entity fields into numbered parameters. Writes go through performSuspending
 * on writable connections inside a transaction, while single reads use read-only connections
 * without one. observeAll wraps its query in a Flow keyed to the learning_songs table, so commits
 * from insert, update or delete re-run it. Every read prepares a new statement on each call and
 * closes it afterwards.
 */
package com.welneria.guitarnoodle.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

class LearningSongDao_Impl(
  __db: RoomDatabase,
) : LearningSongDao {
  /**
   * Source of the connections every method borrows, and the database whose table changes drive
   * observeAll.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call.
   */
  private val __insertAdapterOfLearningSongEntity: EntityInsertAdapter<LearningSongEntity>

  private val __updateAdapterOfLearningSongEntity: EntityDeleteOrUpdateAdapter<LearningSongEntity>
  init {
    this.__db = __db
    // An id of 0 is bound as NULL so SQLite assigns a new row id.
    this.__insertAdapterOfLearningSongEntity = object : EntityInsertAdapter<LearningSongEntity>() {
      // OR ABORT makes a row with an id that already exists fail with a constraint error, and the
      // column list fixes the parameter numbers that bind uses below.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `learning_songs` (`id`,`title`,`artist`,`keyText`,`chords`,`hiddenChords`,`videoId`,`startSec`,`notes`,`addedMs`,`updatedMs`,`videoKind`,`videoUrl`,`capo`,`chordSource`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter numbers are 1-based and must follow the column list above; Int fields such as
      // startSec and capo are widened to Long because integers are bound only as Long.
      protected override fun bind(statement: SQLiteStatement, entity: LearningSongEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.artist)
        statement.bindText(4, entity.keyText)
        statement.bindText(5, entity.chords)
        statement.bindText(6, entity.hiddenChords)
        statement.bindText(7, entity.videoId)
        statement.bindLong(8, entity.startSec.toLong())
        statement.bindText(9, entity.notes)
        statement.bindLong(10, entity.addedMs)
        statement.bindLong(11, entity.updatedMs)
        statement.bindText(12, entity.videoKind)
        statement.bindText(13, entity.videoUrl)
        statement.bindLong(14, entity.capo.toLong())
        statement.bindText(15, entity.chordSource)
      }
    }
    // The last parameter binds the id again for the WHERE clause.
    this.__updateAdapterOfLearningSongEntity = object : EntityDeleteOrUpdateAdapter<LearningSongEntity>() {
      // Every column, id included, is overwritten with the entity's values, and the row is matched
      // by that same id, so the id itself stays unchanged; an id with no row updates nothing.
      protected override fun createQuery(): String = "UPDATE OR ABORT `learning_songs` SET `id` = ?,`title` = ?,`artist` = ?,`keyText` = ?,`chords` = ?,`hiddenChords` = ?,`videoId` = ?,`startSec` = ?,`notes` = ?,`addedMs` = ?,`updatedMs` = ?,`videoKind` = ?,`videoUrl` = ?,`capo` = ?,`chordSource` = ? WHERE `id` = ?"

      // Indices 1 to 15 mirror the insert binding, so a new column must be added at the same
      // position in both adapters and in both SQL strings.
      protected override fun bind(statement: SQLiteStatement, entity: LearningSongEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.artist)
        statement.bindText(4, entity.keyText)
        statement.bindText(5, entity.chords)
        statement.bindText(6, entity.hiddenChords)
        statement.bindText(7, entity.videoId)
        statement.bindLong(8, entity.startSec.toLong())
        statement.bindText(9, entity.notes)
        statement.bindLong(10, entity.addedMs)
        statement.bindLong(11, entity.updatedMs)
        statement.bindText(12, entity.videoKind)
        statement.bindText(13, entity.videoUrl)
        statement.bindLong(14, entity.capo.toLong())
        statement.bindText(15, entity.chordSource)
        statement.bindLong(16, entity.id)
      }
    }
  }

  /**
   * Returns the id that SQLite reports for the inserted row. The flags request a writable
   * connection inside a transaction, so a failing insert throws out of this call and leaves the
   * table unchanged.
   */
  public override suspend fun insert(s: LearningSongEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLearningSongEntity.insertAndReturnId(_connection, s)
  }

  /**
   * Runs in a write transaction like insert; the number of changed rows is not reported, so an id
   * that matches no row passes silently.
   */
  public override suspend fun update(s: LearningSongEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfLearningSongEntity.handle(_connection, s)
  }

  public override fun observeAll(): Flow<List<LearningSongEntity>> {
    val _sql: String = "SELECT * FROM learning_songs ORDER BY updatedMs DESC"
    // The false flag skips a wrapping transaction, and the table list makes Room re-run this block
    // and emit a fresh list each time learning_songs changes.
    return createFlow(__db, false, arrayOf("learning_songs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once per run, so the column order of SELECT * does not
        // matter, but a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfKeyText: Int = getColumnIndexOrThrow(_stmt, "keyText")
        val _columnIndexOfChords: Int = getColumnIndexOrThrow(_stmt, "chords")
        val _columnIndexOfHiddenChords: Int = getColumnIndexOrThrow(_stmt, "hiddenChords")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfStartSec: Int = getColumnIndexOrThrow(_stmt, "startSec")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfAddedMs: Int = getColumnIndexOrThrow(_stmt, "addedMs")
        val _columnIndexOfUpdatedMs: Int = getColumnIndexOrThrow(_stmt, "updatedMs")
        val _columnIndexOfVideoKind: Int = getColumnIndexOrThrow(_stmt, "videoKind")
        val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
        val _columnIndexOfCapo: Int = getColumnIndexOrThrow(_stmt, "capo")
        val _columnIndexOfChordSource: Int = getColumnIndexOrThrow(_stmt, "chordSource")
        val _result: MutableList<LearningSongEntity> = mutableListOf()
        // Each step advances one row and returns false after the last, so an empty table emits an
        // empty list; rows arrive with the newest updatedMs first.
        while (_stmt.step()) {
          val _item: LearningSongEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpKeyText: String
          _tmpKeyText = _stmt.getText(_columnIndexOfKeyText)
          val _tmpChords: String
          _tmpChords = _stmt.getText(_columnIndexOfChords)
          val _tmpHiddenChords: String
          _tmpHiddenChords = _stmt.getText(_columnIndexOfHiddenChords)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpStartSec: Int
          // The value is read as a 64-bit Long and toInt keeps only its low 32 bits, so only
          // values that fit in an Int round-trip exactly.
          _tmpStartSec = _stmt.getLong(_columnIndexOfStartSec).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpAddedMs: Long
          _tmpAddedMs = _stmt.getLong(_columnIndexOfAddedMs)
          val _tmpUpdatedMs: Long
          _tmpUpdatedMs = _stmt.getLong(_columnIndexOfUpdatedMs)
          val _tmpVideoKind: String
          _tmpVideoKind = _stmt.getText(_columnIndexOfVideoKind)
          val _tmpVideoUrl: String
          _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
          val _tmpCapo: Int
          _tmpCapo = _stmt.getLong(_columnIndexOfCapo).toInt()
          val _tmpChordSource: String
          _tmpChordSource = _stmt.getText(_columnIndexOfChordSource)
          // Arguments are positional, so they must follow the order of the entity constructor's
          // parameters exactly.
          _item = LearningSongEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpKeyText,_tmpChords,_tmpHiddenChords,_tmpVideoId,_tmpStartSec,_tmpNotes,_tmpAddedMs,_tmpUpdatedMs,_tmpVideoKind,_tmpVideoUrl,_tmpCapo,_tmpChordSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the row whose id matches, or returns null when none does; only the first matching row is
   * read.
   */
  public override suspend fun get(id: Long): LearningSongEntity? {
    val _sql: String = "SELECT * FROM learning_songs WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are numbered from 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfKeyText: Int = getColumnIndexOrThrow(_stmt, "keyText")
        val _columnIndexOfChords: Int = getColumnIndexOrThrow(_stmt, "chords")
        val _columnIndexOfHiddenChords: Int = getColumnIndexOrThrow(_stmt, "hiddenChords")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfStartSec: Int = getColumnIndexOrThrow(_stmt, "startSec")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfAddedMs: Int = getColumnIndexOrThrow(_stmt, "addedMs")
        val _columnIndexOfUpdatedMs: Int = getColumnIndexOrThrow(_stmt, "updatedMs")
        val _columnIndexOfVideoKind: Int = getColumnIndexOrThrow(_stmt, "videoKind")
        val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "videoUrl")
        val _columnIndexOfCapo: Int = getColumnIndexOrThrow(_stmt, "capo")
        val _columnIndexOfChordSource: Int = getColumnIndexOrThrow(_stmt, "chordSource")
        val _result: LearningSongEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpKeyText: String
          _tmpKeyText = _stmt.getText(_columnIndexOfKeyText)
          val _tmpChords: String
          _tmpChords = _stmt.getText(_columnIndexOfChords)
          val _tmpHiddenChords: String
          _tmpHiddenChords = _stmt.getText(_columnIndexOfHiddenChords)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpStartSec: Int
          _tmpStartSec = _stmt.getLong(_columnIndexOfStartSec).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpAddedMs: Long
          _tmpAddedMs = _stmt.getLong(_columnIndexOfAddedMs)
          val _tmpUpdatedMs: Long
          _tmpUpdatedMs = _stmt.getLong(_columnIndexOfUpdatedMs)
          val _tmpVideoKind: String
          _tmpVideoKind = _stmt.getText(_columnIndexOfVideoKind)
          val _tmpVideoUrl: String
          _tmpVideoUrl = _stmt.getText(_columnIndexOfVideoUrl)
          val _tmpCapo: Int
          _tmpCapo = _stmt.getLong(_columnIndexOfCapo).toInt()
          val _tmpChordSource: String
          _tmpChordSource = _stmt.getText(_columnIndexOfChordSource)
          _result = LearningSongEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpKeyText,_tmpChords,_tmpHiddenChords,_tmpVideoId,_tmpStartSec,_tmpNotes,_tmpAddedMs,_tmpUpdatedMs,_tmpVideoKind,_tmpVideoUrl,_tmpCapo,_tmpChordSource)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM learning_songs"
    // COUNT(*) always yields exactly one row, so the 0 branch is only a fallback; an empty table
    // returns 0 through the first branch.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that has no row changes nothing and raises no error; the statement runs inside
   * a write transaction.
   */
  public override suspend fun delete(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM learning_songs WHERE id = ?"
    // use closes the statement when the block ends, including on failure.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // A single step executes the delete; it produces no rows, so the result is ignored.
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty because every entity field is bound and read directly as Long or text, with no type
     * converter involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
