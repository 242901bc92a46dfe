/*
 * Drives MessageRepository against a path-keyed fake server, an in-memory Room database and a
 * temporary media folder. offer advertises one message through next, stage and row seed local
 * files and a matching database row, and calls records every request. Together they show how
 * syncOnce fetches and verifies media, clears interrupted downloads, and posts complete before
 * publishing and then deletes the local files. They also show how failures are retried or
 * reported.
 */
package de.velterio.app.sync

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Just a path, because the routes map is keyed by path alone.
 */
private const val NEXT = "/v1/messages/next"
/**
 * Written as a calls entry with its method, since it has no body and the entry is trimmed.
 */
private const val COMPLETE = "POST /v1/messages/m1/complete"

@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {
    @get:Rule val folder = TemporaryFolder()
    private val server = startServer()
    /**
     * Keyed by encoded path only, so the HTTP method is not used to pick a response.
     */
    private val routes = ConcurrentHashMap<String, MockResponse>()
    private val calls = CopyOnWriteArrayList<String>()
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        VelterioDatabase::class.java,
    ).build()
    private val dao = db.localMessageDao()
    /**
     * Lazy because the TemporaryFolder rule creates its root only after the test instance is
     * built.
     */
    private val mediaDir by lazy { File(folder.root, "media") }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Each entry is "METHOD path body", trimmed when the request has no body.
                calls += "${request.method} ${request.url.encodedPath} ${request.body?.utf8().orEmpty()}".trim()
                return routes[request.url.encodedPath] ?: reply(404)
            }
        }
    }

    @After fun tearDown() {
        db.close()
        server.close()
    }

    // The default publisher fails the test's call list: a thrown publish is reported as archive-failed.
    private fun repo(publisher: MediaPublisher = MediaPublisher { _, _ -> error("no publish expected") }) =
        MessageRepository(
            api = BackendApi(OkHttpClient(), server.baseUrl, "cred"),
            dao = dao,
            mediaDir = mediaDir,
            mediaPublisher = publisher,
        )

    /**
     * Lowercase hex SHA-256 of the UTF-8 text, matching the format used in the next body.
     */
    private fun sha(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Size and sha default to the real values of media, so overriding either one advertises
     * metadata the download will not match.
     */
    private fun offer(id: String, media: String, size: Int = media.length, sha: String = sha(media), avatar: String? = null) {
        val avatarJson = avatar?.let {
            """"sender_avatar":{"content_type":"image/png","size_bytes":${it.length},"sha256":"${sha(it)}"},"""
        }.orEmpty()
        routes[NEXT] = reply(
            200,
            """{"message_id":"$id","sender_display_name":"Oma",$avatarJson""" +
                """"media":{"content_type":"image/jpeg","size_bytes":$size,"sha256":"$sha"},"archive_media":true}""",
        )
        routes["/v1/messages/$id/media"] = reply(200, media)
        avatar?.let { routes["/v1/messages/$id/sender-avatar"] = reply(200, it) }
    }

    /**
     * Every staged file holds "photo-bytes", so row can derive its size (11) and sha from it.
     */
    private fun stage(name: String) = File(mediaDir.apply { mkdirs() }, name).apply { writeText("photo-bytes") }

    /**
     * Size and checksum are read from the staged files, so the row describes them exactly; without
     * an avatar file the four avatar fields are null.
     */
    private fun row(media: File, status: String = "ready", avatar: File? = null) = LocalMessageEntity(
        messageId = "m1",
        contentType = "image/jpeg",
        sizeBytes = media.length(),
        sha256 = sha(media.readText()),
        localPath = media.absolutePath,
        status = status,
        completionPending = false,
        isVideoNote = false,
        senderDisplayName = "Oma",
        senderAvatarContentType = avatar?.let { "image/png" },
        senderAvatarSizeBytes = avatar?.length(),
        senderAvatarSha256 = avatar?.let { sha(it.readText()) },
        senderAvatarPath = avatar?.absolutePath,
        archiveOnCompletion = true,
    )

    /**
     * list returns null while the folder does not exist, which is read as an empty set.
     */
    private fun mediaFiles() = mediaDir.list().orEmpty().toSet()

    @Test fun downloadedMessageWithAvatarIsVerifiedAndBecomesReady() = runBlocking {
        offer("m1", "photo-bytes", avatar = "avatar-png")
        val repo = repo()

        val ready = (repo.syncOnce() as SyncOutcome.MessageReady).message
        assertEquals(ready, repo.currentReadyMessage())
        assertEquals(File(mediaDir, "m1.jpg").absolutePath, ready.localPath)
        assertEquals("photo-bytes", File(ready.localPath).readText())
        assertEquals("avatar-png", File(ready.senderAvatarPath!!).readText())
        // The extensions follow the content types: image/jpeg gives m1.jpg and image/png gives
        // m1-avatar.png.
        assertEquals(setOf("m1.jpg", "m1-avatar.png"), mediaFiles())
        // While a message is ready, a sync returns it and claims no other.
        assertEquals(SyncOutcome.MessageReady(ready), repo.syncOnce())
        // Three requests in all: next, media and avatar from the first sync, and none from the
        // second.
        assertEquals(3, calls.size)
    }

    @Test fun wrongShaOrWrongSizeLeavesNoRowAndNoFile() = runBlocking {
        val repo = repo()
        // "photo-bytes" is 11 bytes, so the first case has the right size but the sha of "other",
        // and the second has the right sha but size 12.
        for ((size, sha) in listOf(11 to sha("other"), 12 to sha("photo-bytes"))) {
            offer("m1", "photo-bytes", size = size, sha = sha)
            assertEquals(SyncOutcome.NoChange, repo.syncOnce())
            assertNull(dao.current())
            assertEquals(emptySet<String>(), mediaFiles())
        }
    }

    @Test fun rowLeftDownloadingIsClearedOnNextSync() = runBlocking {
        // Simulates a download cut off midway: a downloading row pointing at two .part files.
        dao.upsert(row(stage(".m1.part"), status = "downloading", avatar = stage(".m1-avatar.part")))
        routes[NEXT] = reply(204)

        assertEquals(SyncOutcome.NoChange, repo().syncOnce())
        assertNull(dao.current())
        assertEquals(emptySet<String>(), mediaFiles())
    }

    @Test fun completionPostsCompleteThenPublishesAndDeletesLocalFiles() = runBlocking {
        val published = mutableListOf<String>()
        // calls.size at publish time shows whether complete was posted first.
        val repo = repo { media, type -> published += "${calls.size} ${media.name} $type"; ArchivePublishResult.SUCCESS }
        dao.upsert(row(stage("m1.jpg"), avatar = stage("m1-avatar.png")))
        routes["/v1/messages/m1/complete"] = reply(200)

        // An id that matches no stored row gives false.
        assertFalse(repo.markCompletionPending("other"))
        assertTrue(repo.markCompletionPending("m1"))
        assertNull(repo.currentReadyMessage())
        // The sync that completes the message makes no other request; calls holds only the
        // complete post.
        assertEquals(SyncOutcome.NoChange, repo.syncOnce())
        assertEquals(listOf(COMPLETE), calls)
        // Only the media file is published, and 1 shows that complete had already been posted; the
        // avatar is deleted without publishing.
        assertEquals(listOf("1 m1.jpg image/jpeg"), published)
        assertNull(dao.current())
        assertEquals(emptySet<String>(), mediaFiles())
    }

    @Test fun failedPublishIsReportedWithItsReasonAndArchiveFalsePublishesNothing() = runBlocking {
        routes["/v1/messages/m1/complete"] = reply(200)
        routes["/v1/messages/m1/archive-failed"] = reply(200)
        val failed = "POST /v1/messages/m1/archive-failed"
        // Each case sets the archive flag passed to markCompletionPending, what publish returns,
        // and the requests the sync must make; a failed publish is reported as archive-failed with
        // its reason.
        val cases = listOf<Triple<Boolean?, ArchivePublishResult?, List<String>>>(
            Triple(null, ArchivePublishResult.STORAGE_FULL, listOf(COMPLETE, """$failed {"reason":"storage_full"}""")),
            Triple(null, ArchivePublishResult.UNAVAILABLE, listOf(COMPLETE, """$failed {"reason":"storage_unavailable"}""")),
            // null stands for a publish that throws.
            Triple(null, null, listOf(COMPLETE, """$failed {"reason":"storage_unavailable"}""")),
            Triple(false, ArchivePublishResult.SUCCESS, listOf(COMPLETE)),
        )
        for ((archive, result, expected) in cases) {
            var publishes = 0
            // A null result makes publish throw, standing for a storage volume that has gone away.
            val repo = repo { _, _ -> publishes++; result ?: throw IOException("no volume") }
            dao.upsert(row(stage("m1.jpg")))
            repo.markCompletionPending("m1", archive)
            // Cleared so that only the sync's own requests are compared.
            calls.clear()

            repo.syncOnce()
            assertEquals(expected, calls)
            // Passing null for the archive flag still publishes once; only false skips publishing.
            assertEquals(if (archive == false) 0 else 1, publishes)
            // Row and files are removed whether or not publishing succeeded.
            assertNull(dao.current())
            assertEquals(emptySet<String>(), mediaFiles())
        }
    }

    @Test fun failedCompleteKeepsRowPendingAndHiddenUntilRetrySucceeds() = runBlocking {
        val repo = repo { _, _ -> ArchivePublishResult.SUCCESS }
        dao.upsert(row(stage("m1.jpg")))
        repo.markCompletionPending("m1")
        routes["/v1/messages/m1/complete"] = reply(500)
        // A second message is offered to show that a pending completion blocks fetching it, since
        // the sync sends only complete.
        offer("m2", "other-bytes")

        assertEquals(SyncOutcome.NoChange, repo.syncOnce())
        assertEquals(listOf(COMPLETE), calls)
        assertTrue(dao.current()!!.completionPending)
        assertNull(repo.currentReadyMessage())
        // The media file is kept for the retry.
        assertEquals(setOf("m1.jpg"), mediaFiles())

        routes["/v1/messages/m1/complete"] = reply(200)
        repo.syncOnce()
        assertEquals(listOf(COMPLETE, COMPLETE), calls)
        assertNull(dao.current())
        assertEquals(emptySet<String>(), mediaFiles())
    }
}
