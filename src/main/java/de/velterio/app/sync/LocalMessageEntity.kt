package de.velterio.app.sync

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The one-slot local message row. [status] is "downloading" or "ready"; the four senderAvatar
 * columns are null when the sender has no avatar.
 */
@Entity(tableName = "local_messages")
data class LocalMessageEntity(
    @PrimaryKey val messageId: String,
    val contentType: String,
    val sizeBytes: Long,
    val sha256: String,
    val localPath: String,
    val status: String,
    val completionPending: Boolean,
    val isVideoNote: Boolean,
    val senderDisplayName: String,
    val senderAvatarContentType: String?,
    val senderAvatarSizeBytes: Long?,
    val senderAvatarSha256: String?,
    val senderAvatarPath: String?,
    val archiveOnCompletion: Boolean,
)
