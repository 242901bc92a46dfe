package de.velterio.app.sync

/**
 * Outcome of publishing message content to the archive.
 */
enum class ArchivePublishResult {
    /**
     * Only SUCCESS means the content was published; the other two values separate a full store
     * from an unreachable one.
     */
    SUCCESS,
    STORAGE_FULL,
    UNAVAILABLE,
}
