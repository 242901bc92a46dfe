package de.velterio.app.sync

/**
 * A decoded next-message body. `media` is never null and `senderAvatar` is
 * null when the sender had no avatar.
 */
data class NextMessage(
    val messageId: String,
    val senderDisplayName: String = "",
    val senderAvatar: MediaMetadata? = null,
    val media: MediaMetadata,
    val archiveMedia: Boolean = true,
)
