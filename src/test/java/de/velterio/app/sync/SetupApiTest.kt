/*
 * Checks that SetupApi posts the setup request, maps each status of the start and status calls to
 * a result, and posts abandon to the token's path. The server answers queued responses in order,
 * one per call.
 */
package de.velterio.app.sync

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupApiTest {
    private val server = startServer()
    private val api = SetupApi(OkHttpClient(), server.baseUrl)

    @After fun tearDown() = server.close()

    @Test fun startMapsStatuses() = runBlocking {
        server.enqueue(reply(200, """{"setup_token":"tok","bot_creation_link":"https://t.me/x"}"""))
        // Used in order: 404 gives InvalidInviteCode, 422 InvalidDisplayName, 503 NotConfigured
        // and 500 Failure.
        listOf(404, 422, 503, 500).forEach { server.enqueue(reply(it)) }

        assertEquals(SetupStartResult.Success("tok", "https://t.me/x"), api.start("Ema", "INV12345"))
        val request = server.takeRequest()
        assertEquals("POST /v1/setup/start", "${request.method} ${request.url.encodedPath}")
        assertEquals("""{"display_name":"Ema","invite_code":"INV12345"}""", request.body?.utf8())
        assertEquals(SetupStartResult.InvalidInviteCode, api.start("Ema", "INV12345"))
        assertEquals(SetupStartResult.InvalidDisplayName, api.start("Ema", "INV12345"))
        assertEquals(SetupStartResult.NotConfigured, api.start("Ema", "INV12345"))
        assertEquals(SetupStartResult.Failure, api.start("Ema", "INV12345"))
    }

    @Test fun pollStatusMapsStatesAndAbandonPostsToToken() = runBlocking {
        listOf("waiting_for_scan", "in_progress").forEach { server.enqueue(reply(200, """{"state":"$it"}""")) }
        server.enqueue(reply(200, """{"state":"ready","tablet_credential":"t-1"}"""))
        // A ready state without tablet_credential maps to Failure.
        server.enqueue(reply(200, """{"state":"ready"}"""))
        // An unknown or expired token gives 404, which maps to InvalidOrExpired.
        server.enqueue(reply(404))
        // The plain 200 answers the abandon post.
        server.enqueue(reply(200))

        assertEquals(SetupStatusResult.WaitingForScan, api.pollStatus("tok"))
        assertEquals("GET /v1/setup/tok/status", server.takeRequest().let { "${it.method} ${it.url.encodedPath}" })
        assertEquals(SetupStatusResult.InProgress, api.pollStatus("tok"))
        assertEquals(SetupStatusResult.Ready("t-1"), api.pollStatus("tok"))
        assertEquals(SetupStatusResult.Failure, api.pollStatus("tok"))
        assertEquals(SetupStatusResult.InvalidOrExpired, api.pollStatus("tok"))
        api.abandon("tok")
        // The first of the five status requests was taken earlier; these are the other four, so
        // the next request taken is the abandon.
        repeat(4) { server.takeRequest() }
        assertEquals("POST /v1/setup/tok/abandon", server.takeRequest().let { "${it.method} ${it.url.encodedPath}" })
    }
}
