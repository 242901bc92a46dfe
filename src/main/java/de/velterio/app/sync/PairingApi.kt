package de.velterio.app.sync

import android.util.Log
import java.io.IOException
import kotlin.coroutines.resumeWithException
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

private const val TAG = "VelterioPairing"

/**
 * Content type sent with the JSON redeem request body.
 */
private val JSON_MEDIA_TYPE = "application/json".toMediaType()

/**
 * Redeems a pairing code against `POST /v1/pairing/redeem` at [baseUrl]
 * (the trailing slash must not be included). Bridges OkHttp's callback API
 * to suspending coroutines via [suspendCancellableCoroutine].
 */
class PairingApi(
    private val client: OkHttpClient,
    private val baseUrl: String,
) {
    /**
     * Redeems [code] and maps the status to a [PairingResult]. HTTP 200 (with
     * a JSON body carrying `tablet_credential`) gives [PairingResult.Success],
     * 404 gives [PairingResult.InvalidOrExpired], and every other status or
     * any transport/parse failure gives [PairingResult.Failure]. The response
     * body is read only on 200.
     */
    suspend fun redeem(code: String): PairingResult = try {
        val body = JSONObject().put("code", code).toString()
            .toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("$baseUrl/v1/pairing/redeem")
            .post(body)
            .build()
        execute(request) { response ->
            Log.i(TAG, "redeem: HTTP ${response.code}")
            when (response.code) {
                // A 200 whose body isn't the expected JSON is still a failure;
                // JSONException is not an IOException, so the outer catch
                // would miss it and it is caught and logged here.
                200 -> {
                    try {
                        PairingResult.Success(
                            JSONObject(response.body.string()).getString("tablet_credential"),
                        )
                    } catch (e: JSONException) {
                        Log.w(TAG, "redeem: failed to parse response: $e")
                        PairingResult.Failure
                    }
                }
                404 -> PairingResult.InvalidOrExpired
                else -> PairingResult.Failure
            }
        }
    } catch (e: IOException) {
        // Only IOException maps to Failure here. Any other exception from handle, and
        // cancellation, propagates to the caller.
        Log.w(TAG, "redeem: request failed: ${e.javaClass.simpleName}: ${e.message}")
        PairingResult.Failure
    }

    private suspend fun <T> execute(request: Request, handle: (Response) -> T): T =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call. OkHttp then reports an IOException
            // to onFailure, and that resume is ignored because the continuation is already
            // cancelled.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response even when handle throws. runCatching hands that
                    // throw to the caller, so an IOException from reading the body reaches the
                    // outer catch.
                    continuation.resumeWith(runCatching { response.use(handle) })
                }
            })
        }
}
