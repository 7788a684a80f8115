/*
 * Implements ChordChangeDao on Room's connection API. A single insert adapter writes runs, best
 * runs a one-shot aggregate query, and observeAll wraps a SELECT in createFlow so that it emits
 * again whenever chord_change_runs changes. Inserts run in a write transaction through
 * performSuspending, while best runs read-only outside a transaction. Each prepared statement is
 * closed in finally, even when stepping or mapping throws.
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

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL")
public class ChordChangeDao_Impl(
  __db: RoomDatabase,
) : ChordChangeDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChordChangeRunEntity:
      EntityInsertAdapter<ChordChangeRunEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChordChangeRunEntity = object :
        EntityInsertAdapter<ChordChangeRunEntity>() {
      // nullif(?, 0) turns the entity's default id of 0 into NULL so SQLite assigns the next
      // rowid. Any other id is inserted as given, and OR ABORT makes a duplicate id fail the
      // insert.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `chord_change_runs` (`id`,`pair`,`changes`,`seconds`,`ts`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChordChangeRunEntity) {
        // Parameters 1 to 5 follow the query's column list. changes and seconds are widened from
        // Int to Long for binding.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.pair)
        statement.bindLong(3, entity.changes.toLong())
        statement.bindLong(4, entity.seconds.toLong())
        statement.bindLong(5, entity.ts)
      }
    }
  }

  /**
   * insertAndReturnId yields the new row's rowid. For example, a run passed with id 0 gets back
   * the id that SQLite picked.
   */
  public override suspend fun insert(r: ChordChangeRunEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfChordChangeRunEntity.insertAndReturnId(_connection, r)
    _result
  }

  public override suspend fun best(pair: String): Int? {
    val _sql: String = "SELECT MAX(changes) FROM chord_change_runs WHERE pair = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single :pair placeholder is parameter 1, bound as text.
        _stmt.bindText(_argIndex, pair)
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<ChordChangeRunEntity>> {
    val _sql: String = "SELECT * FROM chord_change_runs ORDER BY ts DESC"
    // Ordered by ts descending so that the newest run comes first; the query runs again on each
    // change to chord_change_runs.
    return createFlow(__db, false, arrayOf("chord_change_runs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved by name once per run, and a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPair: Int = getColumnIndexOrThrow(_stmt, "pair")
        val _columnIndexOfChanges: Int = getColumnIndexOrThrow(_stmt, "changes")
        val _columnIndexOfSeconds: Int = getColumnIndexOrThrow(_stmt, "seconds")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _result: MutableList<ChordChangeRunEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChordChangeRunEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPair: String
          _tmpPair = _stmt.getText(_columnIndexOfPair)
          val _tmpChanges: Int
          _tmpChanges = _stmt.getLong(_columnIndexOfChanges).toInt()
          val _tmpSeconds: Int
          _tmpSeconds = _stmt.getLong(_columnIndexOfSeconds).toInt()
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          _item = ChordChangeRunEntity(_tmpId,_tmpPair,_tmpChanges,_tmpSeconds,_tmpTs)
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
     * Mapping chord_change_runs needs no type converters, so this list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
