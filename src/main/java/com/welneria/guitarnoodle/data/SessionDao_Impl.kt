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

/** Room's implementation of [SessionDao] over the sessions table. */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSessionEntity: EntityInsertAdapter<SessionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSessionEntity = object : EntityInsertAdapter<SessionEntity>() {
      // nullif(?, 0) lets SQLite assign the id of a row that has none yet.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sessions` (`id`,`startMs`,`endMs`,`effectiveSec`,`pillar`,`moduleId`,`epochDay`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.startMs)
        statement.bindLong(3, entity.endMs)
        statement.bindLong(4, entity.effectiveSec.toLong())
        statement.bindText(5, entity.pillar)
        statement.bindText(6, entity.moduleId)
        statement.bindLong(7, entity.epochDay)
      }
    }
  }

  public override suspend fun insert(session: SessionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSessionEntity.insertAndReturnId(_connection, session)
    _result
  }

  public override fun observeAll(): Flow<List<SessionEntity>> {
    val _sql: String = "SELECT * FROM sessions ORDER BY id ASC"
    return createFlow(__db, false, arrayOf("sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartMs: Int = getColumnIndexOrThrow(_stmt, "startMs")
        val _columnIndexOfEndMs: Int = getColumnIndexOrThrow(_stmt, "endMs")
        val _columnIndexOfEffectiveSec: Int = getColumnIndexOrThrow(_stmt, "effectiveSec")
        val _columnIndexOfPillar: Int = getColumnIndexOrThrow(_stmt, "pillar")
        val _columnIndexOfModuleId: Int = getColumnIndexOrThrow(_stmt, "moduleId")
        val _columnIndexOfEpochDay: Int = getColumnIndexOrThrow(_stmt, "epochDay")
        val _result: MutableList<SessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SessionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpEndMs: Long
          _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
          val _tmpEffectiveSec: Int
          _tmpEffectiveSec = _stmt.getLong(_columnIndexOfEffectiveSec).toInt()
          val _tmpPillar: String
          _tmpPillar = _stmt.getText(_columnIndexOfPillar)
          val _tmpModuleId: String
          _tmpModuleId = _stmt.getText(_columnIndexOfModuleId)
          val _tmpEpochDay: Long
          _tmpEpochDay = _stmt.getLong(_columnIndexOfEpochDay)
          _item = SessionEntity(_tmpId,_tmpStartMs,_tmpEndMs,_tmpEffectiveSec,_tmpPillar,_tmpModuleId,_tmpEpochDay)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sessions"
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
