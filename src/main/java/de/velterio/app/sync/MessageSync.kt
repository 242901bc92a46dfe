package de.velterio.app.sync

/** The part of [MessageRepository] the child flow drives. */
interface MessageSync {
    suspend fun currentReadyMessage(): LocalMessageEntity?

    /** A null [archive] keeps the message's own archive choice. */
    suspend fun markCompletionPending(messageId: String, archive: Boolean? = null): Boolean

    suspend fun syncOnce(): SyncOutcome
}
