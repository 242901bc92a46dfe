package de.velterio.app

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Content ready for rendering or playback.
 *
 * Each variant optionally carries the sender's display name and avatar bitmap;
 * both default to blank/null when unknown.
 */
sealed interface PreparedContent {
    /**
     * Only Photo holds decoded pixels in memory; Video and Voice carry a local file path instead.
     */
    data class Photo(
        val bitmap: ImageBitmap,
        val senderDisplayName: String = "",
        val senderAvatar: ImageBitmap? = null,
    ) : PreparedContent

    data class Video(
        /** Local path of the video file. */
        val path: String,
        val senderDisplayName: String = "",
        val senderAvatar: ImageBitmap? = null,
        /** true for a video note; false for a regular video. */
        val isVideoNote: Boolean = false,
    ) : PreparedContent

    /**
     * The interface is sealed, so any exhaustive when over PreparedContent must handle a new
     * variant before it compiles.
     */
    data class Voice(
        /** Local path of the voice note. */
        val path: String,
        val senderDisplayName: String = "",
        val senderAvatar: ImageBitmap? = null,
    ) : PreparedContent
}
