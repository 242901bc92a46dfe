package de.velterio.app.sync

/** Content type, size and lowercase-hex SHA-256 of a medium the backend serves. */
data class MediaMetadata(
    val contentType: String,
    val sizeBytes: Long,
    val sha256: String,
    val isVideoNote: Boolean = false,
)
