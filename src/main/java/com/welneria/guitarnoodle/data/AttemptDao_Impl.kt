/*
 * Implements AttemptDao by running SQL on connections handed out by the Room database. Inserts go
 * through one insert adapter built in init, which binds an AttemptEntity's seven fields to the
 * statement's parameters. Each query prepares a statement, steps through its rows and closes the
 * statement in finally. The performSuspending flags mark the three reads as read-only and the
 * insert as a write inside a transaction. The two list queries use the same row-to-entity mapping
 * and differ only in their filter and limit.
 */
package com.welneria.guitarnoodle.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AttemptDao_Impl(
  __db: RoomDatabase,
) : AttemptDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused by every insert; it holds the INSERT text and the mapping from entity
   * fields to parameters.
   */
  private val __insertAdapterOfAttemptEntity: EntityInsertAdapter<AttemptEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAttemptEntity = object : EntityInsertAdapter<AttemptEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next id, while a non-zero id
      // is stored as given; OR ABORT makes a duplicate id fail the insert with an exception.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `attempts` (`id`,`moduleId`,`itemRef`,`ts`,`ok`,`cents`,`timingMs`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AttemptEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.moduleId)
        statement.bindText(3, entity.itemRef)
        statement.bindLong(4, entity.ts)
        // SQLite has no boolean type, so ok is stored as 1 or 0.
        val _tmp: Int = if (entity.ok) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        // cents and timingMs are optional, so a missing value is bound as SQL NULL instead of a
        // number.
        val _tmpCents: Double? = entity.cents
        if (_tmpCents == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpCents)
        }
        val _tmpTimingMs: Int? = entity.timingMs
        if (_tmpTimingMs == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpTimingMs.toLong())
        }
      }
    }
  }

  /**
   * Runs as a write in a transaction and returns the new row id; for example, inserting with id 0
   * after ids 1 to 41 have been used returns 42.
   */
  public override suspend fun insert(a: AttemptEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfAttemptEntity.insertAndReturnId(_connection, a)
    _result
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM attempts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the 0 branch only guards an empty result; the Long
        // count is narrowed to Int.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        // Closing in finally releases the statement even when preparing columns or stepping
        // throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun noteAttempts(): List<AttemptEntity> {
    // The module filter and the 800-row cap are fixed in the SQL, so rows older than the 800
    // newest are never loaded.
    val _sql: String =
        "SELECT * FROM attempts WHERE moduleId IN ('fretboard_finder', 'sight_reading', 'mistake_gym') ORDER BY ts DESC LIMIT 800"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once before the loop; a missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfItemRef: Int = getColumnIndexOrThrow(_stmt, "itemRef")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _columnIndexOfOk: Int = getColumnIndexOrThrow(_stmt, "ok")
        val _columnIndexOfCents: Int = getColumnIndexOrThrow(_stmt, "cents")
        val _columnIndexOfTimingMs: Int = getColumnIndexOrThrow(_stmt, "timingMs")
        val _result: MutableList<AttemptEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so no matching rows
        // gives an empty list.
        while (_stmt.step()) {
          val _item: AttemptEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpModuleId: String
          _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          val _tmpItemRef: String
          _tmpItemRef = _stmt.getText(_columnIndexOfItemRef)
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          val _tmpOk: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOk).toInt()
          // Any non-zero stored value reads back as true.
          _tmpOk = _tmp != 0
          // Checking isNull first keeps a NULL cents as null instead of reading it as 0.0.
          val _tmpCents: Double?
          if (_stmt.isNull(_columnIndexOfCents)) {
            _tmpCents = null
          } else {
            _tmpCents = _stmt.getDouble(_columnIndexOfCents)
          }
          val _tmpTimingMs: Int?
          if (_stmt.isNull(_columnIndexOfTimingMs)) {
            _tmpTimingMs = null
          } else {
            // timingMs is read as a 64-bit integer and narrowed to Int to match the entity field.
            _tmpTimingMs = _stmt.getLong(_columnIndexOfTimingMs).toInt()
          }
          // Arguments follow the entity constructor's order by position, so reordering
          // AttemptEntity's fields means updating this call.
          _item =
              AttemptEntity(_tmpId,_tmpModuleId,_tmpItemRef,_tmpTs,_tmpOk,_tmpCents,_tmpTimingMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun noteAttemptsFor(module: String): List<AttemptEntity> {
    val _sql: String = "SELECT * FROM attempts WHERE moduleId = ? ORDER BY ts DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The module name is bound as parameter 1 rather than pasted into the SQL text, so quotes
        // in it cannot change the query.
        _stmt.bindText(_argIndex, module)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfItemRef: Int = getColumnIndexOrThrow(_stmt, "itemRef")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _columnIndexOfOk: Int = getColumnIndexOrThrow(_stmt, "ok")
        val _columnIndexOfCents: Int = getColumnIndexOrThrow(_stmt, "cents")
        val _columnIndexOfTimingMs: Int = getColumnIndexOrThrow(_stmt, "timingMs")
        val _result: MutableList<AttemptEntity> = mutableListOf()
        // Same row mapping as noteAttempts; with no LIMIT the list can hold every attempt of that
        // module.
        while (_stmt.step()) {
          val _item: AttemptEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpModuleId: String
          _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          val _tmpItemRef: String
          _tmpItemRef = _stmt.getText(_columnIndexOfItemRef)
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          val _tmpOk: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOk).toInt()
          _tmpOk = _tmp != 0
          val _tmpCents: Double?
          if (_stmt.isNull(_columnIndexOfCents)) {
            _tmpCents = null
          } else {
            _tmpCents = _stmt.getDouble(_columnIndexOfCents)
          }
          val _tmpTimingMs: Int?
          if (_stmt.isNull(_columnIndexOfTimingMs)) {
            _tmpTimingMs = null
          } else {
            _tmpTimingMs = _stmt.getLong(_columnIndexOfTimingMs).toInt()
          }
          _item =
              AttemptEntity(_tmpId,_tmpModuleId,_tmpItemRef,_tmpTs,_tmpOk,_tmpCents,_tmpTimingMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list: this DAO's entity needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
