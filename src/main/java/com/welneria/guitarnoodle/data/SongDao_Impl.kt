/*
 * Stores, reads, counts and deletes song rows in the `songs` table of a RoomDatabase on behalf of
 * SongDao. Writes go through one insert adapter built in init, whose bind fills the six
 * placeholders in column order. Each read prepares a statement, finds column indexes by name, maps
 * rows to SongEntity and closes the statement in finally. The suspend methods run their work
 * through performSuspending, while observeAll returns a Flow that reruns its query when the songs
 * table changes.
 */
package com.welneria.guitarnoodle.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length")
class SongDao_Impl(
  __db: RoomDatabase,
) : SongDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call; it pairs the insert SQL with the bind step
   * that fills it from a SongEntity.
   */
  private val __insertAdapterOfSongEntity: EntityInsertAdapter<SongEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSongEntity = object : EntityInsertAdapter<SongEntity>() {
      // OR REPLACE makes inserting an existing id overwrite that row instead of failing, so
      // inserting the same song twice leaves one row holding the newer values.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `songs` (`id`,`title`,`artist`,`ext`,`addedMs`,`trackIndex`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.artist)
        statement.bindText(4, entity.ext)
        statement.bindLong(5, entity.addedMs)
        // trackIndex is the only nullable column, and a null is stored as SQL NULL rather than 0
        // so reads can tell "no track" from track 0.
        val _tmpTrackIndex: Int? = entity.trackIndex
        if (_tmpTrackIndex == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpTrackIndex.toLong())
        }
      }
    }
  }

  /**
   * false marks this as a write and true runs it inside a transaction.
   */
  public override suspend fun insert(song: SongEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSongEntity.insert(_connection, song)
  }

  public override fun observeAll(): Flow<List<SongEntity>> {
    // NOCASE compares titles ignoring ASCII case, so "apple" sorts before "Banana" instead of
    // after it.
    val _sql: String = "SELECT * FROM songs ORDER BY title COLLATE NOCASE"
    // The table list names which table's changes make the flow run the query again and emit a
    // fresh list.
    return createFlow(__db, false, arrayOf("songs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, so a column missing from the result throws here, and finally
        // still closes the statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfExt: Int = getColumnIndexOrThrow(_stmt, "ext")
        val _columnIndexOfAddedMs: Int = getColumnIndexOrThrow(_stmt, "addedMs")
        val _columnIndexOfTrackIndex: Int = getColumnIndexOrThrow(_stmt, "trackIndex")
        val _result: MutableList<SongEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SongEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpExt: String
          _tmpExt = _stmt.getText(_columnIndexOfExt)
          val _tmpAddedMs: Long
          _tmpAddedMs = _stmt.getLong(_columnIndexOfAddedMs)
          val _tmpTrackIndex: Int?
          if (_stmt.isNull(_columnIndexOfTrackIndex)) {
            _tmpTrackIndex = null
          } else {
            // The value is read as a 64-bit integer and narrowed to Int to fit the entity field.
            _tmpTrackIndex = _stmt.getLong(_columnIndexOfTrackIndex).toInt()
          }
          _item = SongEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpExt,_tmpAddedMs,_tmpTrackIndex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: String): SongEntity? {
    val _sql: String = "SELECT * FROM songs WHERE id = ?"
    // true marks this as a read-only use of the connection and false runs it without a
    // transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfExt: Int = getColumnIndexOrThrow(_stmt, "ext")
        val _columnIndexOfAddedMs: Int = getColumnIndexOrThrow(_stmt, "addedMs")
        val _columnIndexOfTrackIndex: Int = getColumnIndexOrThrow(_stmt, "trackIndex")
        val _result: SongEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpExt: String
          _tmpExt = _stmt.getText(_columnIndexOfExt)
          val _tmpAddedMs: Long
          _tmpAddedMs = _stmt.getLong(_columnIndexOfAddedMs)
          val _tmpTrackIndex: Int?
          if (_stmt.isNull(_columnIndexOfTrackIndex)) {
            _tmpTrackIndex = null
          } else {
            _tmpTrackIndex = _stmt.getLong(_columnIndexOfTrackIndex).toInt()
          }
          _result = SongEntity(_tmpId,_tmpTitle,_tmpArtist,_tmpExt,_tmpAddedMs,_tmpTrackIndex)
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
    val _sql: String = "SELECT COUNT(*) FROM songs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even for an empty table, giving 0 there, so the else branch only
        // covers a statement that produces no row.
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

  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM songs WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // One step runs the delete, and an id with no matching row deletes nothing and raises no
      // error.
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No field needs a type converter, since each binds directly as text, a long or null.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
