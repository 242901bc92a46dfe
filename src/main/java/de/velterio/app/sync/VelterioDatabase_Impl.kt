/*
 * Defines the concrete Room database for the single local_messages table. Room opens it through
 * the delegate from createOpenDelegate. On a new file, the delegate creates the table and records
 * the schema identity hash. On every open, it starts the invalidation tracker and checks the live
 * table against the expected column set. The DAO is created lazily on first request and shared
 * after that, and no type converters or auto-migrations are registered.
 */
package de.velterio.app.sync

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The table name local_messages appears in createAllTables, validation, the invalidation tracker
 * and clearAllTables, and these must stay in step when the schema changes.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class VelterioDatabase_Impl : VelterioDatabase() {
  /**
   * Created on the first call to localMessageDao() and then reused, so every caller shares one DAO
   * bound to this database.
   */
  private val _localMessageDao: Lazy<LocalMessageDao> = lazy {
    LocalMessageDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 5, together with the identity hash Room compares with the one stored in
    // room_master_table when it opens the file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5, "e155c507d996406b45e0c67e6063f654", "c2d9118361e22bd229a9fb37c3601779") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Mirrors LocalMessageEntity: messageId is the primary key, the four avatar columns allow
        // NULL, and booleans are stored as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_messages` (`messageId` TEXT NOT NULL, `contentType` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `localPath` TEXT NOT NULL, `status` TEXT NOT NULL, `completionPending` INTEGER NOT NULL, `isVideoNote` INTEGER NOT NULL, `senderDisplayName` TEXT NOT NULL, `senderAvatarContentType` TEXT, `senderAvatarSizeBytes` INTEGER, `senderAvatarSha256` TEXT, `senderAvatarPath` TEXT, `archiveOnCompletion` INTEGER NOT NULL, PRIMARY KEY(`messageId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the identity hash in one fixed-id row; INSERT OR REPLACE keeps it to a single row
        // if creation runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e155c507d996406b45e0c67e6063f654')")
      }

      // Drops only the data table and leaves room_master_table, for when Room rebuilds the schema
      // instead of migrating.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `local_messages`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on each open, so observers learn of writes to local_messages.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before any migration runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo and compares it with the table read from the database. Any
      // difference in columns, types, nullability, primary key, foreign keys or indices fails
      // validation, and the message lists both forms.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsLocalMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, not-null flag, primary key position (1 for messageId, 0
        // elsewhere) and no default value.
        _columnsLocalMessages.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("localPath", TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("completionPending", TableInfo.Column("completionPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("isVideoNote", TableInfo.Column("isVideoNote", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("senderDisplayName", TableInfo.Column("senderDisplayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("senderAvatarContentType", TableInfo.Column("senderAvatarContentType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("senderAvatarSizeBytes", TableInfo.Column("senderAvatarSizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("senderAvatarSha256", TableInfo.Column("senderAvatarSha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("senderAvatarPath", TableInfo.Column("senderAvatarPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("archiveOnCompletion", TableInfo.Column("archiveOnCompletion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty, so an extra index or foreign key on the stored table also makes
        // validation fail.
        val _foreignKeysLocalMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalMessages: TableInfo = TableInfo("local_messages", _columnsLocalMessages, _foreignKeysLocalMessages, _indicesLocalMessages)
        val _existingLocalMessages: TableInfo = read(connection, "local_messages")
        if (!_infoLocalMessages.equals(_existingLocalMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |local_messages(de.velterio.app.sync.LocalMessageEntity).
              | Expected:
              |""".trimMargin() + _infoLocalMessages + """
              |
              | Found:
              |""".trimMargin() + _existingLocalMessages)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Only local_messages is tracked; there are no views or FTS shadow tables to map.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_messages")
  }

  public override fun clearAllTables() {
    // Empties local_messages; false tells Room there are no foreign keys to account for.
    super.performClear(false, "local_messages")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Pairs the DAO with its converter list, which is empty.
    _typeConvertersMap.put(LocalMessageDao::class, LocalMessageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Both the auto-migration spec set and the migration list are empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazily created instance, the same object on every call.
   */
  public override fun localMessageDao(): LocalMessageDao = _localMessageDao.value
}
