package de.velterio.app

import androidx.compose.ui.graphics.Color

/**
 * The kind of message, derived from its MIME content-type.
 */
enum class MessageType(val accent: Color, val typeIconRes: Int, val typeDescriptionRes: Int) {
    Photo(BrandColor.Blue, R.drawable.ic_photo, R.string.message_type_photo_description),

    Video(BrandColor.Lilac, R.drawable.ic_video, R.string.message_type_video_description),

    Voice(BrandColor.Green, R.drawable.ic_voice, R.string.message_type_voice_description),
    ;

    companion object {
        /** The kind of a medium served with [contentType], or null when the media is neither image nor video nor audio. */
        fun fromContentType(contentType: String): MessageType? = when {
            // Only the prefix is checked, so parameters such as charset are ignored; matching is
            // case-sensitive, so "Image/png" yields null.
            contentType.startsWith("image/") -> Photo
            contentType.startsWith("video/") -> Video
            contentType.startsWith("audio/") -> Voice
            else -> null
        }
    }
}
