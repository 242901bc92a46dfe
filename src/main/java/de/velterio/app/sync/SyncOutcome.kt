/*
 * A sync either made no change or produced a ready local message entity.
 */
package de.velterio.app.sync

sealed interface SyncOutcome {
    data object NoChange : SyncOutcome
    data class MessageReady(val message: LocalMessageEntity) : SyncOutcome
}
