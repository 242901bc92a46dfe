package de.velterio.app.sync

import java.io.File

/** Publishes a completed message's media to the device's shared storage. */
fun interface MediaPublisher {
    fun publish(media: File, contentType: String): ArchivePublishResult
}
