/*
 * Builds the app-wide objects once per process: one OkHttp client shared by all backend clients,
 * the Room database with its migration chain, and the pairing and setup clients aimed at the
 * pairing base URL. configureBackend reads the saved device config, sets isConfigured and builds
 * the message repository. reconfigure reruns that step after pairing, so later readers of
 * repository get a new instance, while the database, HTTP client and pairing and setup clients
 * stay the same.
 */
package de.velterio.app

import android.app.Application
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import de.velterio.app.sync.BackendApi
import de.velterio.app.sync.VelterioDatabase
import de.velterio.app.sync.MediaStorePublisher
import de.velterio.app.sync.MessageRepository
import de.velterio.app.sync.PairingApi
import de.velterio.app.sync.SetupApi
import java.io.File
import okhttp3.OkHttpClient

class VelterioApplication : Application() {

    /**
     * Opened with migrations 1→2 through 4→5; the local_messages table holds the columns they add.
     */
    lateinit var database: VelterioDatabase
        private set

    /**
     * One client shared by the pairing, setup and backend APIs.
     */
    private lateinit var httpClient: OkHttpClient

    /** Whether this tablet has been paired, according to the config saved on this device. */
    var isConfigured: Boolean = false
        private set

    /**
     * Built once in onCreate and not rebuilt by reconfigure.
     */
    lateinit var pairingClient: PairingApi
        private set

    /**
     * Replaced on each configureBackend call; code that already holds the old instance keeps it.
     */
    lateinit var repository: MessageRepository
        private set

    lateinit var setupClient: SetupApi
        private set

    /**
     * Order matters: httpClient must exist before any client is built, and database before
     * configureBackend asks it for the DAO.
     */
    override fun onCreate() {
        super.onCreate()
        httpClient = OkHttpClient()
        // The migrations chain versions 1 to 5 one step at a time; Room needs a path for each step
        // to open an older database.
        database = Room.databaseBuilder(this, VelterioDatabase::class.java, DATABASE_NAME)
            .addMigrations(MIGRATION_1_2)
            .addMigrations(MIGRATION_2_3)
            .addMigrations(MIGRATION_3_4)
            .addMigrations(MIGRATION_4_5)
            .build()
        pairingClient = PairingApi(httpClient, DeviceConfig.pairingBaseUrl())
        setupClient = SetupApi(httpClient, DeviceConfig.pairingBaseUrl())
        configureBackend()
    }

    private fun configureBackend() {
        val config = DeviceConfig.resolve(this)
        // The repository is built even when not configured, from whatever the resolved config
        // holds.
        isConfigured = config.isConfigured()

        // Media files go under filesDir/media and are published through MediaStorePublisher.
        repository = MessageRepository(
            api = BackendApi(httpClient, config.baseUrl, config.tabletCredential),
            dao = database.localMessageDao(),
            mediaDir = File(filesDir, "media"),
            mediaPublisher = MediaStorePublisher(this),
        )
    }

    /**
     * Build (or rebuild) the repository from the config saved on this device.
     */
    fun reconfigure() {
        // Rebuilds the repository and isConfigured from the current saved config.
        configureBackend()
    }

    private companion object {
        /**
         * v1 → v2: jména kontaktů. Aditivní, bez ztráty dat.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // A NOT NULL column added to existing rows needs a default, so old rows get an empty
            // senderDisplayName.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """ALTER TABLE local_messages ADD COLUMN senderDisplayName TEXT NOT NULL DEFAULT ''""",
                )
            }
        }

        /** v2 → v3: avatary kontaktů. Aditivní a bez ztráty dat (viz MIGRATION_1_2). */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // All four avatar columns are nullable, so existing rows get NULL and no default is
            // needed.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_messages ADD COLUMN senderAvatarContentType TEXT")
                db.execSQL("ALTER TABLE local_messages ADD COLUMN senderAvatarSizeBytes INTEGER")
                db.execSQL("ALTER TABLE local_messages ADD COLUMN senderAvatarSha256 TEXT")
                db.execSQL("ALTER TABLE local_messages ADD COLUMN senderAvatarPath TEXT")
            }
        }

        /** v3 → v4: příznak kulatého videa. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            // Existing rows get 0 in isVideoNote.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """ALTER TABLE local_messages ADD COLUMN isVideoNote INTEGER NOT NULL DEFAULT 0""",
                )
            }
        }

        /** v4 → v5: archivace až po doslechu zprávy. */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            // Existing rows get 1 in archiveOnCompletion, while new rows take the value the DAO
            // writes.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """ALTER TABLE local_messages ADD COLUMN archiveOnCompletion INTEGER NOT NULL DEFAULT 1""",
                )
            }
        }

        /**
         * Name of the database file that Room opens.
         */
        const val DATABASE_NAME = "velterio.db"
    }
}
