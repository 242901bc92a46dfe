/*
 * Checks that fromContentType reads the image/, video/ or audio/ prefix, ignores parameters such
 * as codecs, and returns null for other or empty types.
 */
package de.velterio.app

import org.junit.Assert.assertEquals
import org.junit.Test

class MessageTypeTest {
    @Test fun typeFollowsTheContentTypePrefix() {
        assertEquals(MessageType.Photo, MessageType.fromContentType("image/webp"))
        assertEquals(MessageType.Video, MessageType.fromContentType("video/mp4"))
        assertEquals(MessageType.Voice, MessageType.fromContentType("audio/ogg; codecs=opus"))
        assertEquals(null, MessageType.fromContentType("application/pdf"))
        assertEquals(null, MessageType.fromContentType(""))
    }
}
