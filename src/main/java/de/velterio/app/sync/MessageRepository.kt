package de.velterio.app.sync

import android.util.Log
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the local one-slot message store and the decision of what to show
 * next. Promotion to `Ready` is an explicit operation taken once the bytes
 * have been verified and moved into final storage.
 *
 * Every public operation serializes through [lifecycleMutex], since at most
 * one message exists at a time and the current message is mutated by
 * several call paths. Network calls happen while holding the mutex — coarse
 * but safe for a one-slot store.
 *
 * Completion behavior:
 * - a successful backend Complete triggers the best-effort archive publish
 *   (when requested) and then the local delete.
 */
class MessageRepository(
    private val api: BackendClient,
    private val dao: LocalMessageDao,
    private val mediaDir: File,
    private val mediaPublisher: MediaPublisher = MediaPublisher { _, _ -> ArchivePublishResult.UNAVAILABLE },
) : MessageSync {

    private val lifecycleMutex = Mutex()

    init {
        // Created up front so staging files can be written. An existing directory is left as is.
        mediaDir.mkdirs()
    }

    /**
     * Returns the current ready message, or null. A row with a pending
     * completion is never returned as a readable message, even before the
     * backend result is known.
     */
    override suspend fun currentReadyMessage(): LocalMessageEntity? = withContext(Dispatchers.IO) {
        lifecycleMutex.withLock { currentReadyMessageUnsafe() }
    }

    /**
     * Marks the current message as completion pending, optionally overriding
     * its archive choice. Returns false if [messageId] is not the current
     * message.
     */
    override suspend fun markCompletionPending(
        messageId: String,
        archive: Boolean?,
    ): Boolean = withContext(Dispatchers.IO) {
        lifecycleMutex.withLock {
            // Returns false when no row exists or the id differs, leaving the store unchanged.
            val current = dao.current() ?: return@withContext false
            if (current.messageId != messageId) return@withContext false
            // A null archive keeps the choice the backend sent with the message.
            dao.upsert(
                current.copy(
                    completionPending = true,
                    archiveOnCompletion = archive ?: current.archiveOnCompletion,
                ),
            )
            true
        }
    }

    /**
     * Reconciles local state, retries any pending completion whose backend
     * result was not proven, then, if a backend message exists, downloads it
     * and promotes it to Ready. Safe to call repeatedly; concurrent calls
     * serialize on [lifecycleMutex].
     *
     * Unexpected exceptions are logged and reported as [SyncOutcome.NoChange].
     */
    override suspend fun syncOnce(): SyncOutcome = withContext(Dispatchers.IO) {
        lifecycleMutex.withLock {
            try {
                syncOnceUnsafe()
            } catch (t: Exception) {
                Log.w(TAG, "syncOnce: unexpected failure", t)
                SyncOutcome.NoChange
            }
        }
    }

    private suspend fun syncOnceUnsafe(): SyncOutcome {
        reconcileAbandonedDownloadUnsafe()

        val unresolvedCompletion = dao.current()?.takeIf { it.completionPending }
        if (unresolvedCompletion != null) {
            val backendComplete = runCatching { api.complete(unresolvedCompletion.messageId) }
                .getOrDefault(false)
            // If the backend result is unproven, the row stays pending and hidden from
            // currentReadyMessage until a later sync gets a successful complete.
            if (!backendComplete) return SyncOutcome.NoChange

            val capturedMedia = File(unresolvedCompletion.localPath)
            if (unresolvedCompletion.archiveOnCompletion && capturedMedia.isFile) {
                val result = runCatching {
                    mediaPublisher.publish(
                        media = capturedMedia,
                        contentType = unresolvedCompletion.contentType,
                    )
                }.getOrElse { thrown ->
                    Log.w(TAG, "syncOnce: best-effort MediaStore publish failed", thrown)
                    ArchivePublishResult.UNAVAILABLE
                }
                // Any result other than SUCCESS, including a thrown publish, is reported as a
                // failure. Only STORAGE_FULL gets its own reason.
                if (result != ArchivePublishResult.SUCCESS) {
                    val reason = when (result) {
                        ArchivePublishResult.STORAGE_FULL -> "storage_full"
                        else -> "storage_unavailable"
                    }
                    // The report's own outcome is ignored. Completion continues to the local
                    // delete either way.
                    runCatching { api.reportArchiveFailure(unresolvedCompletion.messageId, reason) }
                }
            }
            // The row is dropped only once the media file is gone. If the delete fails, the row
            // stays completion-pending, so the next sync calls complete again and retries the
            // delete.
            if (!capturedMedia.isFile || capturedMedia.delete()) {
                unresolvedCompletion.senderAvatarPath?.let { File(it).delete() }
                dao.delete(unresolvedCompletion.messageId)
            }
            return SyncOutcome.NoChange
        }

        currentReadyMessageUnsafe()?.let { return SyncOutcome.MessageReady(it) }

        // Captured before next() so that a failed or empty backend call leaves it untouched.
        val displaced = dao.current()
        // Error is caught as well, so any failure in next() ends the sync as NoChange.
        val backendResult = try {
            api.next()
        } catch (_: Exception) {
            NextResult.Failure
        } catch (_: Error) {
            NextResult.Failure
        }
        Log.d(TAG, "syncOnce: next() -> ${backendResult::class.simpleName}")

        val message = (backendResult as? NextResult.Message)?.message
            ?: return SyncOutcome.NoChange

        // The old row is removed only once a different message replaces it. For the same id, the
        // upsert in downloadAndPromote overwrites it. When next() yields nothing, it is kept.
        if (displaced != null && displaced.messageId != message.messageId) {
            File(displaced.localPath).delete()
            displaced.senderAvatarPath?.let { File(it).delete() }
            dao.delete(displaced.messageId)
        }

        return downloadAndPromote(message)?.let(SyncOutcome::MessageReady) ?: SyncOutcome.NoChange
    }

    private suspend fun reconcileAbandonedDownloadUnsafe() {
        val current = dao.current() ?: return
        // Under the mutex no download is in progress, so a row still in downloading state was left
        // by an earlier run. Its partial files are discarded and the message is fetched fresh.
        if (current.status != STATUS_DOWNLOADING) return
        File(current.localPath).delete()
        current.senderAvatarPath?.let { File(it).delete() }
        dao.delete(current.messageId)
    }

    private suspend fun currentReadyMessageUnsafe(): LocalMessageEntity? {
        val current = dao.current() ?: return null
        if (current.completionPending) return null
        if (current.status != STATUS_READY) return null
        val file = File(current.localPath)
        // Only the size is rechecked here. The SHA-256 was verified before promotion.
        if (!file.isFile || file.length() != current.sizeBytes) {
            file.delete()
            current.senderAvatarPath?.let { File(it).delete() }
            dao.delete(current.messageId)
            return null
        }
        return current
    }

    /**
     * Stages both files, verifies them, promotes the media file by rename,
     * and writes the ready row only after promotion succeeds.
     */
    private suspend fun downloadAndPromote(message: NextMessage): LocalMessageEntity? {
        // The leading dot and .part suffix keep staging files apart from promoted ones, which use
        // the plain message id.
        val tempFile = File(mediaDir, ".${message.messageId}.part")
        val tempAvatarFile = message.senderAvatar?.let {
            File(mediaDir, ".${message.messageId}-avatar.part")
        }
        val downloading = LocalMessageEntity(
            messageId = message.messageId,
            contentType = message.media.contentType,
            sizeBytes = message.media.sizeBytes,
            sha256 = message.media.sha256,
            localPath = tempFile.absolutePath,
            status = STATUS_DOWNLOADING,
            completionPending = false,
            isVideoNote = message.media.isVideoNote,
            senderDisplayName = message.senderDisplayName,
            senderAvatarContentType = message.senderAvatar?.contentType,
            senderAvatarSizeBytes = message.senderAvatar?.sizeBytes,
            senderAvatarSha256 = message.senderAvatar?.sha256,
            senderAvatarPath = tempAvatarFile?.absolutePath,
            archiveOnCompletion = message.archiveMedia,
        )
        // The downloading row is written before any bytes arrive. If the process dies
        // mid-download, the next sync finds it and removes the .part files.
        dao.upsert(downloading)

        val downloaded = runCatching { api.downloadMedia(message.messageId, tempFile) }
            .getOrDefault(false)
        if (!downloaded) {
            Log.w(TAG, "downloadAndPromote: download failed for ${message.messageId}")
            tempFile.delete()
            dao.delete(message.messageId)
            return null
        }

        if (!matchesExpected(tempFile, message.media)) {
            Log.w(TAG, "downloadAndPromote: size/checksum mismatch for ${message.messageId}")
            tempFile.delete()
            dao.delete(message.messageId)
            return null
        }

        val finalFile = File(
            mediaDir,
            "${message.messageId}${extensionFor(message.media.contentType)}",
        )
        if (!tempFile.renameTo(finalFile)) {
            Log.w(TAG, "downloadAndPromote: rename to final storage failed for ${message.messageId}")
            tempFile.delete()
            dao.delete(message.messageId)
            return null
        }

        var finalAvatarFile: File? = null
        message.senderAvatar?.let { avatar ->
            val tempAvatar = tempAvatarFile ?: return@let
            val avatarDownloaded = runCatching {
                api.downloadSenderAvatar(message.messageId, tempAvatar)
            }.getOrDefault(false)
            if (avatarDownloaded && matchesExpected(tempAvatar, avatar)) {
                val avatarFile = File(
                    mediaDir,
                    "${message.messageId}-avatar${extensionFor(avatar.contentType)}",
                )
                // A failed avatar rename drops only the avatar, and the message still becomes
                // ready with a null avatar path.
                if (tempAvatar.renameTo(avatarFile)) finalAvatarFile = avatarFile else tempAvatar.delete()
            } else {
                // Avatar promotion is optional; a failed avatar does not block
                // the message from becoming ready.
                tempAvatar.delete()
            }
        }

        Log.d(TAG, "downloadAndPromote: ${message.messageId} promoted to ready")
        // The ready row is written only after the media rename succeeds, so a ready row never
        // points at a .part file.
        val ready = LocalMessageEntity(
            messageId = message.messageId,
            contentType = message.media.contentType,
            sizeBytes = message.media.sizeBytes,
            sha256 = message.media.sha256,
            localPath = finalFile.absolutePath,
            status = STATUS_READY,
            completionPending = false,
            isVideoNote = message.media.isVideoNote,
            senderDisplayName = message.senderDisplayName,
            senderAvatarContentType = message.senderAvatar?.contentType,
            senderAvatarSizeBytes = message.senderAvatar?.sizeBytes,
            senderAvatarSha256 = message.senderAvatar?.sha256,
            senderAvatarPath = finalAvatarFile?.absolutePath,
            archiveOnCompletion = message.archiveMedia,
        )
        dao.upsert(ready)
        return ready
    }

    private fun matchesExpected(file: File, media: MediaMetadata): Boolean {
        // A wrong length fails before any hashing is done.
        if (!file.isFile || file.length() != media.sizeBytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DIGEST_BUFFER_BYTES)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Produces lowercase hex, two characters per byte (0x0A becomes "0a"), 64 in all. The
        // expected sha256 must use the same form to match.
        val actual = digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
        return actual == media.sha256
    }

    /** File extension for a supported MIME type; only used for local storage layout. */
    private fun extensionFor(contentType: String): String = when (contentType) {
        "image/jpeg" -> ".jpg"
        "image/png" -> ".png"
        "image/webp" -> ".webp"
        "video/mp4" -> ".mp4"
        "audio/ogg" -> ".ogg"
        else -> ".bin"
    }

    private companion object {
        private const val TAG = "VelterioSync"
        private const val STATUS_DOWNLOADING = "downloading"
        private const val STATUS_READY = "ready"
        const val DIGEST_BUFFER_BYTES = 8192
    }
}
