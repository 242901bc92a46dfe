/*
 * Calls the backend's message endpoints over OkHttp as suspend functions, each request carrying a
 * bearer credential. Every public method builds its request through authenticatedRequest and runs
 * it through execute, which enqueues the call and resumes with the value its response handler
 * returns. Handlers turn the HTTP status into a NextResult or a Boolean, and each caller catches a
 * transport IOException as Failure or false.
 */
package de.velterio.app.sync

import android.util.Log
import java.io.File
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

private const val TAG = "VelterioSync"

/**
 * [BackendClient] over OkHttp. Network failures and unexpected responses fold into [NextResult.Failure]
 * / `false` rather than throwing.
 */
class BackendApi(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val tabletCredential: String,
) : BackendClient {

    override suspend fun next(): NextResult {
        val request = authenticatedRequest("$baseUrl/v1/messages/next").build()
        return try {
            execute(request) { response ->
                Log.d(TAG, "next: HTTP ${response.code}")
                // Status mapping: 200 with a parsable body yields Message, 204 yields Empty, and
                // any other code such as 404 or 500 yields Failure.
                when (response.code) {
                    // Parsing is guarded here because a parse exception escaping the handler would
                    // be rethrown by execute, and the outer catch only handles IOException.
                    200 -> try {
                        NextResult.Message(parseNextMessage(response.body.string()))
                    } catch (e: Exception) {
                        Log.w(TAG, "next: failed to parse response: $e")
                        NextResult.Failure
                    }
                    204 -> NextResult.Empty
                    else -> NextResult.Failure
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "next: request failed: ${e.javaClass.simpleName}: ${e.message}")
            NextResult.Failure
        }
    }

    override suspend fun downloadMedia(messageId: String, destination: File): Boolean {
        val request = authenticatedRequest("$baseUrl/v1/messages/$messageId/media").build()
        return try {
            execute(request) { response ->
                Log.d(TAG, "downloadMedia: HTTP ${response.code}")
                // A non-2xx status returns false before the destination file is opened, so the
                // file is left untouched.
                if (!response.isSuccessful) return@execute false
                try {
                    // outputStream creates or truncates the file, and use closes it even when the
                    // copy throws.
                    destination.outputStream().use { out -> response.body.byteStream().copyTo(out) }
                    true
                } catch (e: Exception) {
                    Log.w(TAG, "downloadMedia: writing to $destination failed", e)
                    false
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "downloadMedia: request failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    override suspend fun downloadSenderAvatar(messageId: String, destination: File): Boolean =
        downloadFile(
            operation = "downloadSenderAvatar",
            url = "$baseUrl/v1/messages/$messageId/sender-avatar",
            destination = destination,
        )

    override suspend fun complete(messageId: String): Boolean {
        // Completion is an empty-bodied POST with no content type, and only a 2xx counts as done.
        val request = authenticatedRequest("$baseUrl/v1/messages/$messageId/complete")
            .post(ByteArray(0).toRequestBody(null))
            .build()
        return try {
            execute(request) { response ->
                Log.d(TAG, "complete: HTTP ${response.code}")
                response.isSuccessful
            }
        } catch (e: IOException) {
            Log.w(TAG, "complete: request failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    override suspend fun reportArchiveFailure(messageId: String, reason: String): Boolean {
        // Sends the reason as a one-field JSON object and returns whether the status was 2xx,
        // logging only transport errors.
        val request = authenticatedRequest("$baseUrl/v1/messages/$messageId/archive-failed")
            .post(JSONObject().put("reason", reason).toString().toRequestBody())
            .build()
        return try {
            execute(request) { response -> response.isSuccessful }
        } catch (e: IOException) {
            Log.w(TAG, "reportArchiveFailure: request failed", e)
            false
        }
    }

    /**
     * Any 2xx streams the body into destination and returns true, while any other status, write
     * error or transport error gives false.
     */
    private suspend fun downloadFile(operation: String, url: String, destination: File): Boolean {
        val request = authenticatedRequest(url).build()
        return try {
            execute(request) { response ->
                Log.d(TAG, "$operation: HTTP ${response.code}")
                if (!response.isSuccessful) return@execute false
                try {
                    destination.outputStream().use { out -> response.body.byteStream().copyTo(out) }
                    true
                } catch (e: Exception) {
                    Log.w(TAG, "$operation: writing to $destination failed", e)
                    false
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "$operation: request failed: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /**
     * With no method set, the returned builder produces a GET, and callers add POST bodies before
     * build.
     */
    private fun authenticatedRequest(url: String): Request.Builder =
        Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $tabletCredential")

    /**
     * Bridges OkHttp's enqueue into a suspend call; handle runs on the callback thread inside
     * response.use, which closes the body after it returns.
     */
    private suspend fun <T> execute(request: Request, handle: (Response) -> T): T =
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            // Cancelling the coroutine also cancels the in-flight HTTP call.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // runCatching carries either handle's value or any exception it throws into
                    // the coroutine, so the caller sees the same outcome as a direct call.
                    cont.resumeWith(runCatching { response.use(handle) })
                }
            })
        }
}
