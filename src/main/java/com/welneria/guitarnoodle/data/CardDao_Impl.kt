/*
 * Implements CardDao on Room's connection API. The constructor builds one insert adapter and one
 * update adapter for the cards table, and each DAO method runs its SQL on a connection that the
 * database hands out. Writes go through performSuspending inside a write transaction. count runs
 * once, while observeAll is wrapped by createFlow, which runs the SELECT again whenever the cards
 * table is invalidated. Every prepared statement is closed in a finally block, so a failing step
 * or row mapping still releases it.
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

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL")
public class CardDao_Impl(
  __db: RoomDatabase,
) : CardDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCardEntity: EntityInsertAdapter<CardEntity>

  private val __updateAdapterOfCardEntity: EntityDeleteOrUpdateAdapter<CardEntity>
  init {
    this.__db = __db
    // INSERT OR IGNORE skips a card whose id already exists instead of raising or overwriting it,
    // so inserting the same cards again leaves their stored review values untouched.
    this.__insertAdapterOfCardEntity = object : EntityInsertAdapter<CardEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `cards` (`id`,`lessonId`,`stability`,`difficulty`,`state`,`reps`,`lapses`,`dueMs`,`lastReviewMs`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Parameters 1 to 9 follow the column list in the query above, and a null lastReviewMs is
      // bound as SQL NULL rather than a number.
      protected override fun bind(statement: SQLiteStatement, entity: CardEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.lessonId)
        statement.bindDouble(3, entity.stability)
        statement.bindDouble(4, entity.difficulty)
        // state, reps and lapses are Ints, widened to Long because SQLite integer parameters are
        // bound as 64-bit values.
        statement.bindLong(5, entity.state.toLong())
        statement.bindLong(6, entity.reps.toLong())
        statement.bindLong(7, entity.lapses.toLong())
        statement.bindLong(8, entity.dueMs)
        val _tmpLastReviewMs: Long? = entity.lastReviewMs
        if (_tmpLastReviewMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpLastReviewMs)
        }
      }
    }
    // UPDATE OR ABORT selects the row through the tenth parameter, the card's id. If no row has
    // that id, nothing changes and no error is raised.
    this.__updateAdapterOfCardEntity = object : EntityDeleteOrUpdateAdapter<CardEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `cards` SET `id` = ?,`lessonId` = ?,`stability` = ?,`difficulty` = ?,`state` = ?,`reps` = ?,`lapses` = ?,`dueMs` = ?,`lastReviewMs` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CardEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.lessonId)
        statement.bindDouble(3, entity.stability)
        statement.bindDouble(4, entity.difficulty)
        statement.bindLong(5, entity.state.toLong())
        statement.bindLong(6, entity.reps.toLong())
        statement.bindLong(7, entity.lapses.toLong())
        statement.bindLong(8, entity.dueMs)
        val _tmpLastReviewMs: Long? = entity.lastReviewMs
        if (_tmpLastReviewMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpLastReviewMs)
        }
        // The id is bound twice, once as the SET value and once in WHERE, so an update rewrites
        // the other columns but keeps the primary key the same.
        statement.bindText(10, entity.id)
      }
    }
  }

  /**
   * The whole list is written in one transaction (read-only false, in-transaction true), so an
   * error on any row rolls back every row of this call.
   */
  public override suspend fun insertAll(cards: List<CardEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfCardEntity.insert(_connection, cards)
  }

  /**
   * A single-row update in its own write transaction; the affected-row count from handle is
   * discarded.
   */
  public override suspend fun update(card: CardEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfCardEntity.handle(_connection, card)
  }

  /**
   * Returns a Flow that runs the query when it is collected and again after each write to the
   * cards table, emitting the full list ordered by due time, earliest first.
   */
  public override fun observeAll(): Flow<List<CardEntity>> {
    val _sql: String = "SELECT * FROM cards ORDER BY dueMs ASC"
    return createFlow(__db, false, arrayOf("cards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are looked up by name once per run, so SELECT * works whatever the
        // table's column order is; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLessonId: Int = getColumnIndexOrThrow(_stmt, "lessonId")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReps: Int = getColumnIndexOrThrow(_stmt, "reps")
        val _columnIndexOfLapses: Int = getColumnIndexOrThrow(_stmt, "lapses")
        val _columnIndexOfDueMs: Int = getColumnIndexOrThrow(_stmt, "dueMs")
        val _columnIndexOfLastReviewMs: Int = getColumnIndexOrThrow(_stmt, "lastReviewMs")
        val _result: MutableList<CardEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CardEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLessonId: String
          _tmpLessonId = _stmt.getText(_columnIndexOfLessonId)
          val _tmpStability: Double
          _tmpStability = _stmt.getDouble(_columnIndexOfStability)
          val _tmpDifficulty: Double
          _tmpDifficulty = _stmt.getDouble(_columnIndexOfDifficulty)
          val _tmpState: Int
          // SQLite integers come back as Long and are narrowed to Int for the entity's fields.
          _tmpState = _stmt.getLong(_columnIndexOfState).toInt()
          val _tmpReps: Int
          _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
          val _tmpLapses: Int
          _tmpLapses = _stmt.getLong(_columnIndexOfLapses).toInt()
          val _tmpDueMs: Long
          _tmpDueMs = _stmt.getLong(_columnIndexOfDueMs)
          val _tmpLastReviewMs: Long?
          if (_stmt.isNull(_columnIndexOfLastReviewMs)) {
            _tmpLastReviewMs = null
          } else {
            _tmpLastReviewMs = _stmt.getLong(_columnIndexOfLastReviewMs)
          }
          _item =
              CardEntity(_tmpId,_tmpLessonId,_tmpStability,_tmpDifficulty,_tmpState,_tmpReps,_tmpLapses,_tmpDueMs,_tmpLastReviewMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM cards"
    // Read-only and outside a transaction. COUNT(*) always yields one row, so the 0 branch is
    // reached only if the statement returns no row at all.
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
    /**
     * Mapping cards needs no type converters, so this list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
