/*
 * A MockWebServer-backed fake backend and helpers for Compose UI tests. TestBackend is its own
 * dispatcher: each request is logged into requests and answered by the handler stored in routes
 * under "METHOD path", or by 404. serveMessage installs the three routes for one message, and they
 * share a completed flag. json and pngBytes build response bodies, and runMainLooperUntil keeps
 * Robolectric's looper and the compose clock moving until a test's condition holds.
 */
package de.velterio.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.robolectric.Shadows.shadowOf

/** Test helper: a loopback backend answering the routes a test sets ("METHOD /path") and recording each request. */
class TestBackend : Dispatcher() {
    /**
     * Handlers are looked up per request, so a test can add or replace a route while the app is
     * running.
     */
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    /**
     * Entries read "METHOD /path body", so tests can assert both order and payloads.
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * The dispatcher is set before start so that the first request already goes through dispatch.
     */
    private val server = MockWebServer().also {
        it.dispatcher = this
        it.start()
    }
    /**
     * The trailing slash is dropped so the app can append paths such as "/v1/messages/next"
     * without doubling it.
     */
    val baseUrl = server.url("/").toString().trimEnd('/')

    override fun dispatch(request: RecordedRequest): MockResponse {
        val route = "${request.method} ${request.url.encodedPath}"
        // trim drops the trailing space when a request has no body.
        requests += "$route ${request.body?.utf8().orEmpty()}".trim()
        return routes[route]?.invoke(request) ?: MockResponse(code = 404)
    }

    /** Serves [media] as message [id] from next until the app completes it. */
    fun serveMessage(media: ByteArray, contentType: String = "image/png", id: String = "m1", archive: Boolean = true) {
        // Shared by the closures below: once complete is posted, next answers 204 instead of the
        // same message.
        var completed = false
        // Lowercase hex SHA-256 of the served bytes, advertised in the next body so the download
        // checks out.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(media).joinToString("") { "%02x".format(it) }
        routes["GET /v1/messages/next"] = {
            if (completed) MockResponse(code = 204) else json(
                """{"message_id":"$id","sender_display_name":"Oma Rosi","archive_media":$archive,
                "media":{"content_type":"$contentType","size_bytes":${media.size},"sha256":"$sha256","is_video_note":false}}""",
            )
        }
        routes["GET /v1/messages/$id/media"] = { MockResponse.Builder().body(Buffer().write(media)).build() }
        routes["POST /v1/messages/$id/complete"] = {
            completed = true
            MockResponse(code = 204)
        }
    }

    override fun close() = server.close()
}

fun json(body: String, code: Int = 200) = MockResponse.Builder().code(code).body(body).build()

/**
 * An 8x8 black RGB image encoded as PNG, a small valid image for media tests.
 */
fun pngBytes(): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()

/** Runs the main looper and the compose clock in step with real time, so delays, poll loops and HTTP callbacks all go on. */
fun ComposeTestRule.runMainLooperUntil(condition: () -> Boolean) {
    // The deadline is 20 seconds of wall time, not of simulated time.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // The real sleep lets OkHttp's background threads deliver responses between the simulated
        // steps.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Each pass advances both clocks by 500 ms, so timers in the looper and in Compose expire
        // together.
        mainClock.advanceTimeBy(500)
    }
}
