/*
 * Publishes a file by inserting a row into the images, video or audio MediaStore collection chosen
 * from its content type, then streaming the file into that row. Any exception after the insert
 * deletes the row again, and the exception decides between STORAGE_FULL and UNAVAILABLE.
 */
package de.velterio.app.sync

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import de.velterio.app.MessageType
import java.io.File
import java.io.IOException

/** Copies media into the shared MediaStore collection that fits its content type. */
class MediaStorePublisher(private val context: Context) : MediaPublisher {
    override fun publish(media: File, contentType: String): ArchivePublishResult {
        val collection = when (MessageType.fromContentType(contentType)) {
            MessageType.Photo -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MessageType.Video -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            MessageType.Voice -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            // Content types outside image, video and audio stop here, before anything is inserted.
            null -> return ArchivePublishResult.UNAVAILABLE
        }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, media.name)
            put(MediaStore.MediaColumns.MIME_TYPE, contentType)
        }
        var uri: Uri? = null
        return try {
            // A null insert returns UNAVAILABLE directly, leaving no row to clean up.
            uri = resolver.insert(collection, values) ?: return ArchivePublishResult.UNAVAILABLE
            resolver.openOutputStream(uri)?.use { out -> media.inputStream().use { it.copyTo(out) } }
                ?: throw IOException("no output stream for $uri")
            ArchivePublishResult.SUCCESS
        } catch (e: Exception) {
            Log.w("VelterioSync", "publish: MediaStore copy failed", e)
            // No half-written entry may stay behind in the shared collection.
            uri?.let { runCatching { resolver.delete(it, null, null) } }
            if (e.isNoSpace()) ArchivePublishResult.STORAGE_FULL else ArchivePublishResult.UNAVAILABLE
        }
    }

    /**
     * Full storage is recognised only from an IOException whose message or cause message names
     * ENOSPC or the matching error text.
     */
    private fun Exception.isNoSpace(): Boolean = this is IOException &&
        listOf(message, cause?.message).any { it != null && ("ENOSPC" in it || "No space left on device" in it) }
}
