package de.velterio.app.sync

import org.json.JSONObject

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

/**
 * Parses a next-message body. [MediaMetadata.sizeBytes] is read as a `Long`
 * ([JSONObject.getLong]). Throws [org.json.JSONException] on a malformed body
 * (missing envelope fields).
 */
fun parseNextMessage(body: String): NextMessage {
    // Throws JSONException when the body is not a JSON object, which parseNextMessage's contract
    // already lists.
    val json = JSONObject(body)
    val media = json.getJSONObject("media")
    // optJSONObject gives null when the key is absent, so a missing avatar yields a null
    // senderAvatar instead of an exception.
    val senderAvatar = json.optJSONObject("sender_avatar")
    return NextMessage(
        messageId = json.getString("message_id"),
        senderDisplayName = json.optString("sender_display_name", ""),
        senderAvatar = senderAvatar?.let {
            // Once an avatar object is present, all three fields are required, and a partial
            // avatar fails the whole parse.
            MediaMetadata(
                contentType = it.getString("content_type"),
                sizeBytes = it.getLong("size_bytes"),
                sha256 = it.getString("sha256"),
            )
        },
        media = MediaMetadata(
            contentType = media.getString("content_type"),
            sizeBytes = media.getLong("size_bytes"),
            sha256 = media.getString("sha256"),
            isVideoNote = media.optBoolean("is_video_note", false),
        ),
        archiveMedia = json.optBoolean("archive_media", true),
    )
}
