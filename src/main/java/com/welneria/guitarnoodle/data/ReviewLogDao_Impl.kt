/*
 * Implements ReviewLogDao on a RoomDatabase. insert writes one review_log row through a prebuilt
 * adapter inside a write transaction, and count reads the table's row count on a read-only
 * connection; both suspend inside performSuspending.
 */
package com.welneria.guitarnoodle.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class ReviewLogDao_Impl(
  __db: RoomDatabase,
) : ReviewLogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfReviewLogEntity: EntityInsertAdapter<ReviewLogEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfReviewLogEntity = object : EntityInsertAdapter<ReviewLogEntity>() {
      // nullif(?, 0) turns the default id of 0 into NULL so SQLite assigns the next rowid, which
      // insertAndReturnId then returns; a nonzero id that already exists makes OR ABORT throw.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `review_log` (`id`,`cardId`,`ts`,`rating`,`stateBefore`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReviewLogEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.cardId)
        statement.bindLong(3, entity.ts)
        statement.bindLong(4, entity.rating.toLong())
        statement.bindLong(5, entity.stateBefore.toLong())
      }
    }
  }

  public override suspend fun insert(review: ReviewLogEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfReviewLogEntity.insertAndReturnId(_connection, review)
    _result
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM review_log"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even on an empty table, so the 0 branch is only a fallback.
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
