/*
 * Runs the app end to end under Robolectric against a TestBackend and follows the child flow: the
 * activation prompt giving way to the envelope, a photo going through envelope, content, replay
 * and calm, undecodable media being rejected, and the flow surviving activity recreation.
 * serveAndConfigure removes the complete route, so a completion-pending row stays in the database
 * until the test puts the route back. The helpers find screens by content description and read the
 * current row straight from the database.
 */
package de.velterio.app

import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * The route key uses TestBackend's "METHOD path" form, the same strings that backend.requests
 * records.
 */
private const val COMPLETE = "POST /v1/messages/m1/complete"

// Native graphics, so BitmapFactory really decodes and rejects bytes that are no image.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ChildFlowJobsTest {
    @get:Rule val composeRule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<VelterioApplication>()
    private val backend = TestBackend()

    @After fun tearDown() = backend.close()

    /** Serves [media] as m1 but holds back its complete route, so a completion-pending row stays put until [releaseComplete]. */
    private fun serveAndConfigure(media: ByteArray): () -> Unit {
        backend.serveMessage(media)
        // The !! needs serveMessage to have registered this route; the removed handler is kept so
        // the returned lambda can put it back.
        val complete = backend.routes.remove(COMPLETE)!!
        DeviceConfig.store(app, backend.baseUrl, "tablet-1")
        app.reconfigure()
        return { backend.routes[COMPLETE] = complete }
    }

    /**
     * onAll... returns an empty list instead of failing when nothing matches, so this works as a
     * wait condition.
     */
    private fun shows(id: Int) =
        composeRule.onAllNodesWithContentDescription(app.getString(id)).fetchSemanticsNodes().isNotEmpty()

    private fun await(id: Int) = composeRule.runMainLooperUntil { shows(id) }

    /**
     * onFirst picks one node when several share the description.
     */
    private fun tap(id: Int) = composeRule.onAllNodesWithContentDescription(app.getString(id)).onFirst().performClick()

    private fun current() = runBlocking { app.database.localMessageDao().current() }

    /** Saves the state and destroys the activity as Android does before killing the process, then starts anew from it. */
    private fun restart(controller: ActivityController<MainActivity>): ActivityController<MainActivity> {
        val saved = Bundle()
        controller.pause().saveInstanceState(saved).stop().destroy()
        // setup(saved) takes a new MainActivity through create, restore and resume with the saved
        // bundle.
        return Robolectric.buildActivity(MainActivity::class.java).setup(saved)
    }

    @Test
    fun activationPromptShowsWhileCalmAndIsCompletedOnceAMessageArrives() {
        // The flag is set before launch, so the calm screen shows the activation prompt until a
        // message arrives.
        DeviceConfig.markActivationPromptPending(app)
        DeviceConfig.store(app, backend.baseUrl, "tablet-1")
        app.reconfigure()
        ActivityScenario.launch(MainActivity::class.java)
        composeRule.onNodeWithText(app.getString(R.string.activation_prompt_title)).assertExists()
        backend.serveMessage(pngBytes())
        await(R.string.open_envelope_description)
        assertFalse(DeviceConfig.isActivationPromptPending(app))
    }

    @Test
    fun photoGoesFromEnvelopeThroughReplayBackToCalmAndIsCompletedOnTheNextSync() {
        val releaseComplete = serveAndConfigure(pngBytes())
        ActivityScenario.launch(MainActivity::class.java)
        await(R.string.open_envelope_description)
        tap(R.string.open_envelope_description)
        await(R.string.photo_description)
        tap(R.string.photo_description)
        await(R.string.replay_action)
        // After replay the flow returns to calm by itself, and the row stays completion-pending
        // because the complete route is missing.
        await(R.string.idle_description)
        assertTrue(current()!!.completionPending)
        releaseComplete()
        // With the route back, a later sync completes m1 and the row is removed.
        composeRule.runMainLooperUntil { current() == null }
        assertTrue(COMPLETE in backend.requests)
    }

    @Test
    fun undecodableContentIsRejectedWithoutArchiveAndTheFlowStaysCalm() {
        val releaseComplete = serveAndConfigure("not an image".toByteArray())
        ActivityScenario.launch(MainActivity::class.java)
        // No tap is needed: bytes that are not an image make the row completion-pending on their
        // own, without archiving.
        composeRule.runMainLooperUntil { current()?.completionPending == true }
        assertFalse(current()!!.archiveOnCompletion)
        releaseComplete()
        composeRule.runMainLooperUntil { current() == null }
        assertTrue(shows(R.string.idle_description))
        composeRule.onNodeWithContentDescription(app.getString(R.string.open_envelope_description)).assertDoesNotExist()
        // No MediaStore insert was made, so nothing reached shared storage.
        assertEquals(emptyList<Any>(), shadowOf(app.contentResolver).insertStatements)
        assertFalse(backend.requests.any { "archive-failed" in it })
    }

    @Test
    fun restoredContentResumesAndRestoredReplayFinishesTheMessage() {
        serveAndConfigure(pngBytes())
        // buildActivity gives a controller that restart can save and destroy, which
        // ActivityScenario does not.
        var activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        await(R.string.open_envelope_description)
        tap(R.string.open_envelope_description)
        await(R.string.photo_description)
        // Without the restore, the ready message would come back as an envelope.
        activity = restart(activity)
        await(R.string.photo_description)
        tap(R.string.photo_description)
        await(R.string.replay_action)
        // This restart happens on the replay screen; the message is then finished and calm shows
        // instead.
        restart(activity)
        composeRule.runMainLooperUntil { current()?.completionPending == true }
        assertTrue(shows(R.string.idle_description))
        assertFalse(shows(R.string.open_envelope_description) || shows(R.string.replay_action))
    }
}
