/*
 * Writes a schema-version-1 velterio.db by hand with one row, then opens the app's Room database
 * and checks that the row survives the migrations.
 */
package de.velterio.app

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import de.velterio.app.sync.LocalMessageEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VelterioApplicationTest {
    @Test fun schemaOneDatabaseOpensThroughMigrationsKeepingItsRow() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<VelterioApplication>()
        // Room opens lazily, so this v1 file is in place before the app's database first opens.
        val file = app.getDatabasePath("velterio.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE local_messages (messageId TEXT NOT NULL, contentType TEXT NOT NULL, " +
                    "sizeBytes INTEGER NOT NULL, sha256 TEXT NOT NULL, localPath TEXT NOT NULL, " +
                    "status TEXT NOT NULL, completionPending INTEGER NOT NULL, PRIMARY KEY(messageId))",
            )
            db.execSQL("INSERT INTO local_messages VALUES ('m1', 'video/mp4', 11, 'ab', '/m/m1.mp4', 'ready', 1)")
            // Sets SQLite's user_version, which makes Room treat the file as version 1 and run
            // every migration from there.
            db.version = 1
        }

        // Columns the v1 table lacks must come back with the values the migrations fill in:
        // isVideoNote false, an empty sender name, null avatar fields and archiveOnCompletion
        // true, while the stored 1 reads back as completionPending true.
        val expected = LocalMessageEntity(
            messageId = "m1",
            contentType = "video/mp4",
            sizeBytes = 11,
            sha256 = "ab",
            localPath = "/m/m1.mp4",
            status = "ready",
            completionPending = true,
            isVideoNote = false,
            senderDisplayName = "",
            senderAvatarContentType = null,
            senderAvatarSizeBytes = null,
            senderAvatarSha256 = null,
            senderAvatarPath = null,
            archiveOnCompletion = true,
        )
        assertEquals(expected, app.database.localMessageDao().current())
    }
}
