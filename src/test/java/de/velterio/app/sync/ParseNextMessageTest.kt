/*
 * Checks parseNextMessage: a full body fills every field, optional fields left out take the
 * constructor defaults, and missing required data or a non-object body throws JSONException.
 */
package de.velterio.app.sync

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ParseNextMessageTest {
    /**
     * 5000000000 is larger than Int.MAX_VALUE, so parsing it intact shows sizes are read as Long.
     */
    private val media = """"media":{"content_type":"video/mp4","size_bytes":5000000000,"sha256":"ab","is_video_note":true}"""

    @Test fun fullBodyParsesAndOptionalFieldsTakeDefaults() {
        val avatar = """"sender_avatar":{"content_type":"image/png","size_bytes":7,"sha256":"cd"}"""
        assertEquals(
            NextMessage(
                messageId = "m1",
                senderDisplayName = "Oma",
                senderAvatar = MediaMetadata("image/png", 7, "cd"),
                media = MediaMetadata("video/mp4", 5_000_000_000, "ab", isVideoNote = true),
                archiveMedia = false,
            ),
            parseNextMessage("""{"message_id":"m1","sender_display_name":"Oma",$avatar,$media,"archive_media":false}"""),
        )
        // Leaving out the display name, avatar and archive_media gives the same object as the
        // constructor defaults.
        assertEquals(
            NextMessage(messageId = "m1", media = MediaMetadata("image/jpeg", 3, "ab")),
            parseNextMessage("""{"message_id":"m1","media":{"content_type":"image/jpeg","size_bytes":3,"sha256":"ab"}}"""),
        )
    }

    @Test fun partialAvatarOrMissingRequiredFieldThrows() {
        // In order: an avatar missing its sha256, no media, no message_id, media without
        // size_bytes, and a JSON array.
        for (body in listOf(
            """{"message_id":"m1","sender_avatar":{"content_type":"image/png","size_bytes":7},$media}""",
            """{"message_id":"m1"}""",
            """{$media}""",
            """{"message_id":"m1","media":{"content_type":"video/mp4","sha256":"ab"}}""",
            "[]",
        )) {
            assertThrows(body, JSONException::class.java) { parseNextMessage(body) }
        }
    }
}
