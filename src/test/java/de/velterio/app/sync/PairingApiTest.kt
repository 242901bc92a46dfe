/*
 * Checks that PairingApi.redeem posts the code as JSON and maps the responses in order: 200 with a
 * credential, 404, 500, a 200 lacking the credential, and a closed server.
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
class PairingApiTest {
    private val server = startServer()
    private val api = PairingApi(OkHttpClient(), server.baseUrl)

    @After fun tearDown() = server.close()

    @Test fun redeemMapsStatusesAndNetworkFailure() = runBlocking {
        server.enqueue(reply(200, """{"tablet_credential":"t-1"}"""))
        server.enqueue(reply(404))
        server.enqueue(reply(500))
        // A 200 whose body has no tablet_credential is treated as Failure, the same as a 500.
        server.enqueue(reply(200, "{}"))

        assertEquals(PairingResult.Success("t-1"), api.redeem("ABCD1234"))
        val request = server.takeRequest()
        assertEquals("POST /v1/pairing/redeem", "${request.method} ${request.url.encodedPath}")
        assertEquals("""{"code":"ABCD1234"}""", request.body?.utf8())
        assertEquals(PairingResult.InvalidOrExpired, api.redeem("ABCD1234"))
        assertEquals(PairingResult.Failure, api.redeem("ABCD1234"))
        assertEquals(PairingResult.Failure, api.redeem("ABCD1234"))
        // Closing the server makes the next call fail at the network level, which also maps to
        // Failure.
        server.close()
        assertEquals(PairingResult.Failure, api.redeem("ABCD1234"))
    }
}
