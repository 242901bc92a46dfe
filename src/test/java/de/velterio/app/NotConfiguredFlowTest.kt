/*
 * Drives the unconfigured start through the UI against a TestBackend: the parental gate that
 * guards both pairing and setup, redeeming a pairing code, and first-time setup with its invite
 * code, name, QR polling and abandon. launch points the application's pairing and setup clients at
 * the backend before MainActivity starts, and passGate opens a gate from a landing button and
 * answers its arithmetic question. Route handlers read local vars such as status or polls, so a
 * test can change the backend's answer between clicks. Each test then checks both the screens
 * shown and what DeviceConfig stored.
 */
package de.velterio.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.velterio.app.sync.PairingApi
import de.velterio.app.sync.SetupApi
import mockwebserver3.MockResponse
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotConfiguredFlowTest {
    @get:Rule val composeRule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<VelterioApplication>()
    private val backend = TestBackend()

    @After fun tearDown() = backend.close()

    /** Starts unconfigured with pairing and setup pointed at the backend, since the build's pairing URL is production. */
    private fun launch(): ActivityScenario<MainActivity> {
        val http = OkHttpClient()
        // Reflection replaces the application's private pairingClient and setupClient fields
        // before the activity starts; if a field is renamed, getDeclaredField throws
        // NoSuchFieldException.
        mapOf("pairingClient" to PairingApi(http, backend.baseUrl), "setupClient" to SetupApi(http, backend.baseUrl))
            .forEach { (field, client) ->
                VelterioApplication::class.java.getDeclaredField(field).apply { isAccessible = true }.set(app, client)
            }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun text(id: Int) = composeRule.onNodeWithText(app.getString(id))

    private fun awaitText(id: Int) = composeRule.runMainLooperUntil {
        composeRule.onAllNodesWithText(app.getString(id)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun question() = composeRule.onNodeWithTag("parental_gate_question").fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString { it.text }

    /**
     * Adds up every integer in the question, e.g. a question showing 3 and 4 gives 7, which the
     * tests treat as the right answer.
     */
    private fun sumOf(question: String) = Regex("\\d+").findAll(question).sumOf { it.value.toInt() }

    private fun answer(value: Int) {
        composeRule.onNodeWithTag("parental_gate_answer").performTextInput("$value")
        text(R.string.parental_gate_continue).performClick()
    }

    /**
     * Clicks the landing button that opens the gate, then answers with the sum, so the guarded
     * screen follows.
     */
    private fun passGate(button: Int) {
        text(button).performClick()
        answer(sumOf(question()))
    }

    private fun enterCode(tag: String, code: String, submit: Int) {
        composeRule.onNodeWithTag(tag).performTextInput(code)
        text(submit).performClick()
    }

    private fun back(scenario: ActivityScenario<MainActivity>) =
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun parentalGateCancelsToLandingAsksAgainWhenWrongAndOpensCodeEntryWhenRight() {
        launch()
        text(R.string.pairing_code_have_code).performClick()
        text(R.string.parental_gate_cancel).performClick()
        text(R.string.parental_gate_title).assertDoesNotExist()
        text(R.string.setup_start_button).assertExists()

        text(R.string.pairing_code_have_code).performClick()
        val first = question()
        // A new question can repeat the old one by chance (1 in 25), so a few wrong answers may be needed.
        repeat(5) { if (question() == first) answer(sumOf(question()) + 1) }
        // Up to five wrong answers, each one above the sum, must have produced a different
        // question by now.
        assertNotEquals(first, question())
        // The incorrect notice stays shown on the new question, and a right answer then opens code
        // entry.
        text(R.string.parental_gate_incorrect).assertExists()
        answer(sumOf(question()))
        text(R.string.pairing_code_entry_title).assertExists()
    }

    @Test
    fun pairingCodeStoresTheCredentialAndShowsTheChildFlow() {
        backend.routes["POST /v1/pairing/redeem"] = { json("""{"tablet_credential":"cred-1"}""") }
        launch()
        passGate(R.string.pairing_code_have_code)
        // Typed input is uppercased and kept to letters and digits.
        enterCode("pairing_code_input", "abcd-1234", R.string.pairing_code_submit)
        val calm = app.getString(R.string.idle_description)
        composeRule.runMainLooperUntil { composeRule.onAllNodesWithContentDescription(calm).fetchSemanticsNodes().isNotEmpty() }
        // Exactly one request went out, carrying the normalized code in its JSON body.
        assertEquals(listOf("""POST /v1/pairing/redeem {"code":"ABCD1234"}"""), backend.requests)
        // The stored URL is DeviceConfig.pairingBaseUrl(), not the test backend's, although the
        // redeem request went to the backend.
        assertEquals(BackendConfig(DeviceConfig.pairingBaseUrl(), "cred-1"), DeviceConfig.resolve(app))
    }

    @Test
    fun pairingFailuresShowTheirTextStoreNothingAndBackReturnsToLanding() {
        // The handler reads status on each request, so changing the variable changes the next
        // response.
        var status = 500
        backend.routes["POST /v1/pairing/redeem"] = { MockResponse(code = status) }
        val scenario = launch()
        passGate(R.string.pairing_code_have_code)
        enterCode("pairing_code_input", "ABCD1234", R.string.pairing_code_submit)
        // A 500 shows the network error, a 404 then shows the invalid-code text in its place, and
        // a closed backend brings the network error back.
        awaitText(R.string.pairing_code_network_error)
        status = 404
        text(R.string.pairing_code_submit).performClick()
        awaitText(R.string.pairing_code_invalid)
        text(R.string.pairing_code_network_error).assertDoesNotExist()
        backend.close()
        text(R.string.pairing_code_submit).performClick()
        awaitText(R.string.pairing_code_network_error)
        assertFalse(DeviceConfig.resolve(app).isConfigured())
        back(scenario)
        text(R.string.setup_start_button).assertExists()
    }

    @Test
    fun firstTimeSetupPollsTheQrUntilReadyAndShowsTheActivationPrompt() {
        val link = "https://t.me/velterio_bot?start=tok1"
        backend.routes["POST /v1/setup/start"] = { json("""{"setup_token":"tok1","bot_creation_link":"$link"}""") }
        var polls = 0
        // The first poll answers waiting_for_scan, and every later one answers ready with a
        // credential.
        backend.routes["GET /v1/setup/tok1/status"] = {
            if (++polls == 1) json("""{"state":"waiting_for_scan"}""") else json("""{"state":"ready","tablet_credential":"cred-2"}""")
        }
        launch()
        passGate(R.string.setup_start_button)
        enterCode("invite_code_input", "INVITE01", R.string.setup_name_continue)
        enterCode("setup_name_input", "Mia", R.string.setup_name_continue)
        awaitText(R.string.setup_qr_waiting)
        composeRule.onNodeWithTag("setup_bot_creation_link").assertTextEquals(link)
        awaitText(R.string.activation_prompt_title)
        // Exactly two polls: polling stops once the state is ready.
        assertEquals(2, polls)
        // The start request's body carries the entered display name and invite code.
        assertTrue("""POST /v1/setup/start {"display_name":"Mia","invite_code":"INVITE01"}""" in backend.requests)
        assertEquals(BackendConfig(DeviceConfig.pairingBaseUrl(), "cred-2"), DeviceConfig.resolve(app))
        // A finished setup leaves the activation prompt pending for the child flow.
        assertTrue(DeviceConfig.isActivationPromptPending(app))
    }

    @Test
    fun setupRefusesBadNamesShowsStartAndStatusFailuresAndBackOnTheQrAbandons() {
        var status = 500
        // The start route answers with status until it is set to 200, and the status route always
        // answers 404.
        backend.routes["POST /v1/setup/start"] = {
            if (status == 200) json("""{"setup_token":"tok1","bot_creation_link":"https://t.me/b"}""") else MockResponse(code = status)
        }
        backend.routes["GET /v1/setup/tok1/status"] = { MockResponse(code = 404) }
        backend.routes["POST /v1/setup/tok1/abandon"] = { MockResponse(code = 204) }
        val scenario = launch()
        passGate(R.string.setup_start_button)
        enterCode("invite_code_input", "INVITE01", R.string.setup_name_continue)
        val name = composeRule.onNodeWithTag("setup_name_input")
        name.performTextInput("  ")
        text(R.string.setup_name_continue).assertIsNotEnabled()
        // A 65-character name is refused, so the blank one stays.
        name.performTextReplacement("x".repeat(65))
        text(R.string.setup_name_continue).assertIsNotEnabled()
        // 64 characters is the longest name accepted, so continue works again.
        name.performTextReplacement("x".repeat(64))

        text(R.string.setup_name_continue).performClick()
        // A 500 from the start route shows the generic name error, and a 404 shows the
        // invalid-invite text.
        awaitText(R.string.setup_name_error)
        status = 404
        text(R.string.setup_name_continue).performClick()
        awaitText(R.string.setup_name_invite_invalid)
        status = 200
        text(R.string.setup_name_continue).performClick()
        // A 404 from the status poll shows the QR as expired.
        awaitText(R.string.setup_qr_expired)
        // Back on the expired QR returns to the name screen and abandons token tok1 on the
        // backend.
        back(scenario)
        awaitText(R.string.setup_name_title)
        assertTrue("POST /v1/setup/tok1/abandon" in backend.requests)
        assertFalse(DeviceConfig.resolve(app).isConfigured())
    }
}
