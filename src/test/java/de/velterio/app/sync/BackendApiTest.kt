/*
 * Exercises BackendApi against a scripted MockWebServer. Queued responses are consumed one per
 * call in order, which maps each HTTP status or body to the result the API returns. It also checks
 * the bearer header and what a dead server returns.
 */
package de.velterio.app.sync

import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    @get:Rule val folder = TemporaryFolder()
    private val server = startServer()
    /**
     * The credential "cred" must appear as "Bearer cred" in the Authorization header.
     */
    private val api = BackendApi(OkHttpClient(), server.baseUrl, "cred")

    @After fun tearDown() = server.close()

    @Test fun nextMapsStatusAndBody() = runBlocking {
        val media = """"media":{"content_type":"audio/ogg","size_bytes":3,"sha256":"ab"}"""
        server.enqueue(reply(200, """{"message_id":"m1",$media}"""))
        server.enqueue(reply(204))
        // A 200 whose body lacks the required media object still maps to Failure.
        server.enqueue(reply(200, """{"message_id":"m1"}"""))
        server.enqueue(reply(500))

        assertEquals("m1", (api.next() as NextResult.Message).message.messageId)
        val request = server.takeRequest()
        assertEquals("GET /v1/messages/next", "${request.method} ${request.url.encodedPath}")
        assertEquals("Bearer cred", request.headers["Authorization"])
        assertEquals(NextResult.Empty, api.next())
        assertEquals(NextResult.Failure, api.next())
        assertEquals(NextResult.Failure, api.next())
        // With the server closed the call fails at the network level, which is also reported as
        // Failure.
        server.close()
        assertEquals(NextResult.Failure, api.next())
    }

    /**
     * Five queued responses are used in order: 404 for media, 500 and then 200 for the avatar, and
     * 204 and then 500 for complete.
     */
    @Test fun downloadsWriteOnlyOn2xxAndCompleteIsTrueOnlyOn2xx() = runBlocking {
        val destination = File(folder.root, "m1.part")
        server.enqueue(reply(404, "not found"))
        server.enqueue(reply(500, "oops"))
        server.enqueue(reply(200, "bytes"))
        server.enqueue(reply(204))
        server.enqueue(reply(500))

        assertFalse(api.downloadMedia("m1", destination))
        assertFalse(api.downloadSenderAvatar("m1", destination))
        // Neither failed download may leave a file behind.
        assertFalse(destination.exists())
        assertTrue(api.downloadSenderAvatar("m1", destination))
        assertEquals("bytes", destination.readText())
        // 204 counts as success because it is a 2xx status.
        assertTrue(api.complete("m1"))
        assertFalse(api.complete("m1"))
    }
}
