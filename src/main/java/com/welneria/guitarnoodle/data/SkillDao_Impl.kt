/*
 * Implements SkillDao on a RoomDatabase. upsert writes through a prebuilt INSERT OR REPLACE
 * adapter inside a write transaction, and get runs a single-row lookup on a read-only connection.
 * observeAll uses the same row-to-SkillEntity mapping inside a Flow that Room re-runs whenever the
 * skills table changes. Every method prepares its own statement and closes it in finally, so no
 * statement is held between calls.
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

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class SkillDao_Impl(
  __db: RoomDatabase,
) : SkillDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSkillEntity: EntityInsertAdapter<SkillEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSkillEntity = object : EntityInsertAdapter<SkillEntity>() {
      // OR REPLACE deletes any row whose skill key matches before inserting, so two upserts for
      // one skill leave a single row holding the second call's elo and answered.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `skills` (`skill`,`elo`,`answered`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SkillEntity) {
        statement.bindText(1, entity.skill)
        statement.bindDouble(2, entity.elo)
        statement.bindLong(3, entity.answered.toLong())
      }
    }
  }

  public override suspend fun upsert(entity: SkillEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSkillEntity.insert(_connection, entity)
  }

  public override fun observeAll(): Flow<List<SkillEntity>> {
    val _sql: String = "SELECT * FROM skills"
    // The false argument runs the query outside a transaction; the table list names what Room
    // watches, so any write to skills makes the Flow emit the full list again.
    return createFlow(__db, false, arrayOf("skills")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, so the order in which SELECT * returns them does not matter;
        // a missing column throws.
        val _columnIndexOfSkill: Int = getColumnIndexOrThrow(_stmt, "skill")
        val _columnIndexOfElo: Int = getColumnIndexOrThrow(_stmt, "elo")
        val _columnIndexOfAnswered: Int = getColumnIndexOrThrow(_stmt, "answered")
        val _result: MutableList<SkillEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SkillEntity
          val _tmpSkill: String
          _tmpSkill = _stmt.getText(_columnIndexOfSkill)
          val _tmpElo: Double
          _tmpElo = _stmt.getDouble(_columnIndexOfElo)
          val _tmpAnswered: Int
          _tmpAnswered = _stmt.getLong(_columnIndexOfAnswered).toInt()
          _item = SkillEntity(_tmpSkill,_tmpElo,_tmpAnswered)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(skill: String): SkillEntity? {
    val _sql: String = "SELECT * FROM skills WHERE skill = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single ? placeholder is bound at index 1, because statement indexes start at 1, not
        // 0.
        _stmt.bindText(_argIndex, skill)
        val _columnIndexOfSkill: Int = getColumnIndexOrThrow(_stmt, "skill")
        val _columnIndexOfElo: Int = getColumnIndexOrThrow(_stmt, "elo")
        val _columnIndexOfAnswered: Int = getColumnIndexOrThrow(_stmt, "answered")
        val _result: SkillEntity?
        if (_stmt.step()) {
          val _tmpSkill: String
          _tmpSkill = _stmt.getText(_columnIndexOfSkill)
          val _tmpElo: Double
          _tmpElo = _stmt.getDouble(_columnIndexOfElo)
          val _tmpAnswered: Int
          _tmpAnswered = _stmt.getLong(_columnIndexOfAnswered).toInt()
          _result = SkillEntity(_tmpSkill,_tmpElo,_tmpAnswered)
        } else {
          _result = null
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
