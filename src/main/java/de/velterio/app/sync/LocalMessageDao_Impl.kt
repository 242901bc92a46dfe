/*
 * Implements the message DAO on a Room database by running fixed SQL through prepared statements.
 * Upsert goes through an adapter pair. An INSERT binds all 14 columns. An UPDATE binds the same 14
 * plus the key again for its WHERE clause, and is used when the insert hits an existing messageId.
 * Reads and deletes prepare their statement inside performSuspending, step it, and close it in a
 * finally block. Column order in each SQL string must match the bind indexes. The read side maps
 * columns by name, so it does not depend on the order of SELECT *.
 */
package de.velterio.app.sync

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Keeps the database passed to the constructor for every query; every method suspends and does its
 * work on a connection handed over by performSuspending.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class LocalMessageDao_Impl(
  __db: RoomDatabase,
) : LocalMessageDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call.
   */
  private val __upsertAdapterOfLocalMessageEntity: EntityUpsertAdapter<LocalMessageEntity>
  init {
    this.__db = __db
    // The insert half is tried first; if it fails on the messageId primary key, the update half
    // rewrites the existing row, so a repeated messageId replaces the row instead of duplicating
    // it.
    this.__upsertAdapterOfLocalMessageEntity = EntityUpsertAdapter<LocalMessageEntity>(object : EntityInsertAdapter<LocalMessageEntity>() {
      // The 14 placeholders follow the column list; bind() must fill indexes 1 to 14 in exactly
      // this order, or values land in the wrong columns.
      protected override fun createQuery(): String = "INSERT INTO `local_messages` (`messageId`,`contentType`,`sizeBytes`,`sha256`,`localPath`,`status`,`completionPending`,`isVideoNote`,`senderDisplayName`,`senderAvatarContentType`,`senderAvatarSizeBytes`,`senderAvatarSha256`,`senderAvatarPath`,`archiveOnCompletion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalMessageEntity) {
        statement.bindText(1, entity.messageId)
        statement.bindText(2, entity.contentType)
        statement.bindLong(3, entity.sizeBytes)
        statement.bindText(4, entity.sha256)
        statement.bindText(5, entity.localPath)
        statement.bindText(6, entity.status)
        // Booleans are stored as INTEGER 1 or 0; for example, completionPending = true binds 1,
        // and current() reads any nonzero value back as true.
        val _tmp: Int = if (entity.completionPending) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmp_1: Int = if (entity.isVideoNote) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindText(9, entity.senderDisplayName)
        // Avatar fields are optional: a null value binds SQL NULL instead of text, matching the
        // nullable columns in the table definition.
        val _tmpSenderAvatarContentType: String? = entity.senderAvatarContentType
        if (_tmpSenderAvatarContentType == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSenderAvatarContentType)
        }
        val _tmpSenderAvatarSizeBytes: Long? = entity.senderAvatarSizeBytes
        if (_tmpSenderAvatarSizeBytes == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpSenderAvatarSizeBytes)
        }
        val _tmpSenderAvatarSha256: String? = entity.senderAvatarSha256
        if (_tmpSenderAvatarSha256 == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSenderAvatarSha256)
        }
        val _tmpSenderAvatarPath: String? = entity.senderAvatarPath
        if (_tmpSenderAvatarPath == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSenderAvatarPath)
        }
        val _tmp_2: Int = if (entity.archiveOnCompletion) 1 else 0
        statement.bindLong(14, _tmp_2.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<LocalMessageEntity>() {
      // Same 14 columns as the insert, plus a 15th placeholder for the WHERE key; only the row
      // whose messageId matches is changed.
      protected override fun createQuery(): String = "UPDATE `local_messages` SET `messageId` = ?,`contentType` = ?,`sizeBytes` = ?,`sha256` = ?,`localPath` = ?,`status` = ?,`completionPending` = ?,`isVideoNote` = ?,`senderDisplayName` = ?,`senderAvatarContentType` = ?,`senderAvatarSizeBytes` = ?,`senderAvatarSha256` = ?,`senderAvatarPath` = ?,`archiveOnCompletion` = ? WHERE `messageId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LocalMessageEntity) {
        statement.bindText(1, entity.messageId)
        statement.bindText(2, entity.contentType)
        statement.bindLong(3, entity.sizeBytes)
        statement.bindText(4, entity.sha256)
        statement.bindText(5, entity.localPath)
        statement.bindText(6, entity.status)
        val _tmp: Int = if (entity.completionPending) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmp_1: Int = if (entity.isVideoNote) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindText(9, entity.senderDisplayName)
        val _tmpSenderAvatarContentType: String? = entity.senderAvatarContentType
        if (_tmpSenderAvatarContentType == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSenderAvatarContentType)
        }
        val _tmpSenderAvatarSizeBytes: Long? = entity.senderAvatarSizeBytes
        if (_tmpSenderAvatarSizeBytes == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpSenderAvatarSizeBytes)
        }
        val _tmpSenderAvatarSha256: String? = entity.senderAvatarSha256
        if (_tmpSenderAvatarSha256 == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSenderAvatarSha256)
        }
        val _tmpSenderAvatarPath: String? = entity.senderAvatarPath
        if (_tmpSenderAvatarPath == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSenderAvatarPath)
        }
        val _tmp_2: Int = if (entity.archiveOnCompletion) 1 else 0
        statement.bindLong(14, _tmp_2.toLong())
        // The key is bound a second time for the WHERE clause; since index 1 sets messageId to the
        // same value, upsert never changes a row's primary key.
        statement.bindText(15, entity.messageId)
      }
    })
  }

  /**
   * Runs writable and inside a transaction (false, true), so the insert attempt and any fallback
   * update commit together.
   */
  public override suspend fun upsert(entity: LocalMessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLocalMessageEntity.upsert(_connection, entity)
  }

  /**
   * Returns one row or null; the query has no ORDER BY, so when several rows are stored, the row
   * returned is whichever SQLite yields first.
   */
  public override suspend fun current(): LocalMessageEntity? {
    val _sql: String = "SELECT * FROM local_messages LIMIT 1"
    // Read-only and without a transaction (true, false), because a single SELECT needs no
    // grouping.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name rather than position; if a column is missing from the
        // result, getColumnIndexOrThrow throws instead of reading a wrong slot.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCompletionPending: Int = getColumnIndexOrThrow(_stmt, "completionPending")
        val _columnIndexOfIsVideoNote: Int = getColumnIndexOrThrow(_stmt, "isVideoNote")
        val _columnIndexOfSenderDisplayName: Int = getColumnIndexOrThrow(_stmt, "senderDisplayName")
        val _columnIndexOfSenderAvatarContentType: Int = getColumnIndexOrThrow(_stmt,
            "senderAvatarContentType")
        val _columnIndexOfSenderAvatarSizeBytes: Int = getColumnIndexOrThrow(_stmt,
            "senderAvatarSizeBytes")
        val _columnIndexOfSenderAvatarSha256: Int = getColumnIndexOrThrow(_stmt,
            "senderAvatarSha256")
        val _columnIndexOfSenderAvatarPath: Int = getColumnIndexOrThrow(_stmt, "senderAvatarPath")
        val _columnIndexOfArchiveOnCompletion: Int = getColumnIndexOrThrow(_stmt,
            "archiveOnCompletion")
        val _result: LocalMessageEntity?
        if (_stmt.step()) {
          val _tmpMessageId: String
          // NOT NULL columns are read with getText/getLong directly; the schema's NOT NULL
          // constraints are what guarantee a value here.
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCompletionPending: Boolean
          val _tmp: Int
          // Read as Long, narrowed to Int and compared with 0, so a stored 0 gives false and 1
          // gives true.
          _tmp = _stmt.getLong(_columnIndexOfCompletionPending).toInt()
          _tmpCompletionPending = _tmp != 0
          val _tmpIsVideoNote: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVideoNote).toInt()
          _tmpIsVideoNote = _tmp_1 != 0
          val _tmpSenderDisplayName: String
          _tmpSenderDisplayName = _stmt.getText(_columnIndexOfSenderDisplayName)
          val _tmpSenderAvatarContentType: String?
          if (_stmt.isNull(_columnIndexOfSenderAvatarContentType)) {
            _tmpSenderAvatarContentType = null
          } else {
            _tmpSenderAvatarContentType = _stmt.getText(_columnIndexOfSenderAvatarContentType)
          }
          val _tmpSenderAvatarSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSenderAvatarSizeBytes)) {
            _tmpSenderAvatarSizeBytes = null
          } else {
            _tmpSenderAvatarSizeBytes = _stmt.getLong(_columnIndexOfSenderAvatarSizeBytes)
          }
          val _tmpSenderAvatarSha256: String?
          if (_stmt.isNull(_columnIndexOfSenderAvatarSha256)) {
            _tmpSenderAvatarSha256 = null
          } else {
            _tmpSenderAvatarSha256 = _stmt.getText(_columnIndexOfSenderAvatarSha256)
          }
          val _tmpSenderAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfSenderAvatarPath)) {
            _tmpSenderAvatarPath = null
          } else {
            _tmpSenderAvatarPath = _stmt.getText(_columnIndexOfSenderAvatarPath)
          }
          val _tmpArchiveOnCompletion: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfArchiveOnCompletion).toInt()
          _tmpArchiveOnCompletion = _tmp_2 != 0
          _result =
              LocalMessageEntity(messageId = _tmpMessageId,contentType = _tmpContentType,sizeBytes = _tmpSizeBytes,sha256 = _tmpSha256,localPath = _tmpLocalPath,status = _tmpStatus,completionPending = _tmpCompletionPending,isVideoNote = _tmpIsVideoNote,senderDisplayName = _tmpSenderDisplayName,senderAvatarContentType = _tmpSenderAvatarContentType,senderAvatarSizeBytes = _tmpSenderAvatarSizeBytes,senderAvatarSha256 = _tmpSenderAvatarSha256,senderAvatarPath = _tmpSenderAvatarPath,archiveOnCompletion = _tmpArchiveOnCompletion)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup throws.
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row whose messageId matches; an unknown id affects no rows and raises no error.
   */
  public override suspend fun delete(messageId: String): Unit {
    val _sql: String = "DELETE FROM local_messages WHERE messageId = ?"
    // Writable and transactional, like upsert.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        // A single step() executes the DELETE; its boolean result is not needed, since no rows
        // come back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that this DAO needs no type converters; the database's getRequiredTypeConverterClasses
   * reads this list.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
