package com.welneria.guitarnoodle.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Room's implementation of [RecordingDao] over the recordings table. */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RecordingDao_Impl(
  __db: RoomDatabase,
) : RecordingDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRecordingEntity: EntityInsertAdapter<RecordingEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRecordingEntity = object : EntityInsertAdapter<RecordingEntity>() {
      // nullif(?, 0) lets SQLite assign the id of a row that has none yet.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `recordings` (`id`,`fileName`,`label`,`createdMs`,`epochDay`,`durationMs`,`sampleRate`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.fileName)
        statement.bindText(3, entity.label)
        statement.bindLong(4, entity.createdMs)
        statement.bindLong(5, entity.epochDay)
        statement.bindLong(6, entity.durationMs)
        statement.bindLong(7, entity.sampleRate.toLong())
      }
    }
  }

  public override suspend fun insert(e: RecordingEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfRecordingEntity.insertAndReturnId(_connection, e)
    _result
  }

  public override suspend fun delete(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recordings WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public override fun observeAll(): Flow<List<RecordingEntity>> {
    val _sql: String = "SELECT * FROM recordings ORDER BY createdMs DESC"
    return createFlow(__db, false, arrayOf("recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedMs: Int = getColumnIndexOrThrow(_stmt, "createdMs")
        val _columnIndexOfEpochDay: Int = getColumnIndexOrThrow(_stmt, "epochDay")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
        val _result: MutableList<RecordingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedMs: Long
          _tmpCreatedMs = _stmt.getLong(_columnIndexOfCreatedMs)
          val _tmpEpochDay: Long
          _tmpEpochDay = _stmt.getLong(_columnIndexOfEpochDay)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpSampleRate: Int
          _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
          _item = RecordingEntity(_tmpId,_tmpFileName,_tmpLabel,_tmpCreatedMs,_tmpEpochDay,_tmpDurationMs,_tmpSampleRate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
