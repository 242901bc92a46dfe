/*
 * Launches MainActivity under Robolectric against a TestBackend. Without stored config the landing
 * screen shows; with config the app polls, fetches the media and shows the envelope. Once stopped,
 * it syncs under a wake lock and posts a full-screen wake notification, and resuming cancels both.
 */
package de.velterio.app

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val composeRule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<VelterioApplication>()
    private val backend = TestBackend()

    @After fun tearDown() = backend.close()

    /**
     * The config is stored and the app reconfigured before launch, so the first screen already
     * sees a configured device.
     */
    private fun launchConfigured(): ActivityScenario<MainActivity> {
        DeviceConfig.store(app, backend.baseUrl, "tablet-1")
        app.reconfigure()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun unconfiguredStartShowsLanding() {
        ActivityScenario.launch(MainActivity::class.java)
        composeRule.onNodeWithText(app.getString(R.string.setup_start_button)).assertExists()
        composeRule.onNodeWithText(app.getString(R.string.pairing_code_have_code)).assertExists()
    }

    @Test
    fun configuredStartPollsTheBackendAndShowsTheEnvelope() {
        backend.serveMessage(pngBytes())
        launchConfigured()
        val envelope = app.getString(R.string.open_envelope_description)
        // waitUntil polls with a 20-second limit; onAll... keeps the condition from failing while
        // no envelope exists yet.
        composeRule.waitUntil(20_000) {
            composeRule.onAllNodesWithContentDescription(envelope).fetchSemanticsNodes().isNotEmpty()
        }
        composeRule.onNodeWithContentDescription(envelope).assertExists()
        assertTrue(backend.requests.contains("GET /v1/messages/m1/media"))
    }

    @Test
    fun stoppedActivitySyncsUnderWakeLockAndPostsTheWakeNotification() {
        val scenario = launchConfigured()
        // The first poll is awaited before stopping, so the stop comes after syncing has started.
        composeRule.runMainLooperUntil { "GET /v1/messages/next" in backend.requests }
        // CREATED takes the activity to the stopped state.
        scenario.moveToState(Lifecycle.State.CREATED)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        assertEquals("VelterioKiosk", shadowOf(wakeLock).tag)

        // The message is served only after the stop, so a sync running in the background finds it.
        backend.serveMessage(pngBytes())
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        composeRule.runMainLooperUntil { notifications.activeNotifications.isNotEmpty() }
        // The wake notification is looked up by id 1 and must sit on the message-wake channel with
        // high importance.
        val posted = shadowOf(notifications).getNotification(1)
        assertEquals("message-wake", posted.channelId)
        assertEquals(app.getString(R.string.wake_notification_title), shadowOf(posted).contentTitle)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("message-wake").importance)
        assertTrue(posted.fullScreenIntent != null)

        // Resuming must both release the wake lock and cancel notification 1.
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertFalse(wakeLock.isHeld)
        assertNull(shadowOf(notifications).getNotification(1))
    }
}
