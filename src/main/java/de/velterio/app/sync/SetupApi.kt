/*
 * Wraps three HTTP calls of a pairing setup flow. start posts a display name and invite code and
 * returns a setup token and link, pollStatus reads the state for a token, and abandon posts an
 * empty body for a token. Each method builds an OkHttp request and gives execute a handler that
 * turns the response into a result. execute suspends until OkHttp calls back and closes the
 * response after the handler. Network IOExceptions leave execute and are caught in each method, so
 * start and pollStatus return Failure for them.
 */
package de.velterio.app.sync

import android.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.resumeWithException

private const val TAG = "VelterioSetup"

private val JSON_MEDIA_TYPE = "application/json".toMediaType()

/**
 * Thin client for the three pairing setup endpoints.
 *
 * Every failure path logs and maps to the matching typed
 * [SetupStartResult]/[SetupStatusResult] variant rather than throwing.
 */
class SetupApi(
    private val client: OkHttpClient,
    private val baseUrl: String,
) {
    suspend fun start(displayName: String, inviteCode: String): SetupStartResult {
        val body = JSONObject()
            .put("display_name", displayName)
            .put("invite_code", inviteCode)
            .toString()
            .toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$baseUrl/v1/setup/start")
            .post(body)
            .build()
        return try {
            execute(request) { response ->
                Log.i(TAG, "start: HTTP ${response.code}")
                // Status codes map one-to-one onto result variants, and any code not listed,
                // including other 2xx codes, gives Failure.
                when (response.code) {
                    // A 200 needs both setup_token and bot_creation_link as strings, and getString
                    // throws JSONException for a missing key, which gives Failure.
                    200 -> try {
                        // If reading the body fails with IOException, it escapes the handler,
                        // passes through execute and lands in the outer catch as Failure.
                        val json = JSONObject(response.body.string())
                        SetupStartResult.Success(
                            json.getString("setup_token"),
                            json.getString("bot_creation_link"),
                        )
                    } catch (e: JSONException) {
                        Log.w(TAG, "start: failed to parse response: $e")
                        SetupStartResult.Failure
                    }
                    404 -> SetupStartResult.InvalidInviteCode
                    422 -> SetupStartResult.InvalidDisplayName
                    503 -> SetupStartResult.NotConfigured
                    else -> SetupStartResult.Failure
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "start: request failed: ${e::class.java.simpleName}: ${e.message}")
            SetupStartResult.Failure
        }
    }

    suspend fun pollStatus(setupToken: String): SetupStatusResult {
        val request = Request.Builder()
            .url("$baseUrl/v1/setup/$setupToken/status")
            .get()
            .build()
        return try {
            execute(request) { response ->
                Log.i(TAG, "pollStatus: HTTP ${response.code}")
                when (response.code) {
                    200 -> try {
                        val json = JSONObject(response.body.string())
                        // A missing state key throws and gives Failure, and an unrecognised state
                        // string also gives Failure.
                        when (json.getString("state")) {
                            "waiting_for_scan" -> SetupStatusResult.WaitingForScan
                            "in_progress" -> SetupStatusResult.InProgress
                            "ready" -> {
                                // The empty default treats a missing and an empty credential
                                // alike: {"state":"ready"} alone returns Failure, never Ready with
                                // a blank value.
                                val credential = json.optString("tablet_credential", "")
                                if (credential.isNotEmpty()) {
                                    SetupStatusResult.Ready(credential)
                                } else {
                                    SetupStatusResult.Failure
                                }
                            }
                            else -> SetupStatusResult.Failure
                        }
                    } catch (e: JSONException) {
                        Log.w(TAG, "pollStatus: failed to parse response: $e")
                        SetupStatusResult.Failure
                    }
                    404 -> SetupStatusResult.InvalidOrExpired
                    else -> SetupStatusResult.Failure
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "pollStatus: request failed: ${e::class.java.simpleName}: ${e.message}")
            SetupStatusResult.Failure
        }
    }

    // Best-effort: a failed request is only logged, never retried or reported.
    suspend fun abandon(setupToken: String) {
        val request = Request.Builder()
            .url("$baseUrl/v1/setup/$setupToken/abandon")
            .post(ByteArray(0).toRequestBody(null))
            .build()
        try {
            execute(request) { response ->
                Log.i(TAG, "abandon: HTTP ${response.code}")
            }
        } catch (e: IOException) {
            Log.w(TAG, "abandon: request failed: ${e::class.java.simpleName}: ${e.message}")
        }
    }

    // Bridges OkHttp's callback API to a suspending call: the handler runs on the callback thread
    // while the response is open, and its value or exception becomes the result of execute.
    private suspend fun <T> execute(request: Request, handle: (Response) -> T): T =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine also cancels the in-flight HTTP call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Connection and timeout failures resume as an IOException, which each public
                    // method catches.
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // runCatching turns anything the handler throws into a resumed exception
                    // rather than an uncaught error on the callback thread, and use closes the
                    // response either way.
                    continuation.resumeWith(runCatching { response.use { handle(it) } })
                }
            })
        }
}
