/*
 * Checks that VideoScreen hands a changed path to the player it shows, by finding the PlayerView
 * in the activity's view tree and reading its current media item.
 */
package de.velterio.app

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoScreenTest {
    @get:Rule val composeRule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Depth-first search that returns the first PlayerView found, or null when the tree holds
     * none.
     */
    private fun View.playerView(): PlayerView? =
        this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.playerView() }

    @Test
    fun aNewPathInTheSameScreenIsShownByItsOwnPlayer() {
        // Compose state, so assigning a new path recomposes VideoScreen with the new value.
        var path by mutableStateOf("/first.mp4")
        composeRule.setContent { VideoScreen(path = path, onEvent = {}) }
        composeRule.runOnIdle { path = "/second.mp4" }
        // A separate runOnIdle waits for the recomposition caused by the change before the player
        // is inspected.
        composeRule.runOnIdle {
            val player = composeRule.activity.window.decorView.playerView()!!.player!!
            assertEquals(Uri.fromFile(File("/second.mp4")), player.currentMediaItem!!.localConfiguration!!.uri)
        }
    }
}
