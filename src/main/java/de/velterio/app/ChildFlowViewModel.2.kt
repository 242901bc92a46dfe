package de.velterio.app

import android.media.MediaMetadataRetriever

private const val TAG = "VelterioSync"

/**
 * A file counts as playable only if it opens and reports a duration; any exception counts as
 * rejection.
 */
private fun isParseableMediaFile(path: String): Boolean {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(path)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null
    } catch (_: Exception) {
        false
    } finally {
        // Runs on every path, including a failed open.
        retriever.release()
    }
}

internal fun defaultContentValidator(path: String, contentType: String): PreparedContent? =
    when (MessageType.fromContentType(contentType)) {
        MessageType.Photo -> decodeBoundedImage(path)?.let(PreparedContent::Photo)
        MessageType.Video -> if (isParseableMediaFile(path)) PreparedContent.Video(path) else null
        MessageType.Voice -> if (isParseableMediaFile(path)) PreparedContent.Voice(path) else null
        // Content types with no MessageType are rejected the same way as unreadable files.
        null -> null
    }
