/*
 * Checks that MediaStorePublisher inserts an image into the MediaStore images collection with the
 * file's name and MIME type, and that a type it does not handle is refused without any insert.
 */
package de.velterio.app.sync

import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaStorePublisherTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun imageGoesIntoImagesCollectionAndUnknownTypeIsUnavailable() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val photo = File(folder.root, "m1.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val publisher = MediaStorePublisher(context)

        assertEquals(ArchivePublishResult.SUCCESS, publisher.publish(photo, "image/jpeg"))
        // Robolectric's shadow resolver records every insert; single() also asserts that exactly
        // one was made.
        val insert = shadowOf(context.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("m1.jpg", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))

        assertEquals(ArchivePublishResult.UNAVAILABLE, publisher.publish(photo, "application/pdf"))
        // The count stays at 1, so the refused PDF made no insert.
        assertEquals(1, shadowOf(context.contentResolver).insertStatements.size)
    }
}
