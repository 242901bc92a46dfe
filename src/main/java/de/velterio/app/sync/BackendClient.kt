package de.velterio.app.sync

import java.io.File

/**
 * Minimal backend surface the sync worker needs: claim the next pending message, download its media
 * to a file, and mark it completed.
 */
interface BackendClient {
    /** Claims the next pending message; see [NextResult] for the 200/204/other handling. */
    suspend fun next(): NextResult

    /** Downloads the media of [messageId] into [destination]. Returns `true` on success. */
    suspend fun downloadMedia(messageId: String, destination: File): Boolean

    /** Downloads the sender's avatar into [destination]. Returns `true` on success. */
    suspend fun downloadSenderAvatar(messageId: String, destination: File): Boolean

    /**
     * Marks [messageId] completed. Returns `true` only on a successful 2xx; `false` on both a
     * transport failure and any other server response.
     */
    suspend fun complete(messageId: String): Boolean

    /**
     * Reports that [messageId] could not be archived locally. Returns `true` on a successful 2xx,
     * `false` otherwise. [reason] describes the local failure.
     */
    suspend fun reportArchiveFailure(messageId: String, reason: String): Boolean
}
