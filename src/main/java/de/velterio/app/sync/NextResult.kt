package de.velterio.app.sync

/**
 * Outcome of a next-message probe. Every non-[Message] outcome means
 * "no message stands ready right now".
 */
sealed interface NextResult {
    /** A message stands ready. */
    data class Message(val message: NextMessage) : NextResult

    /** Nothing ready. */
    data object Empty : NextResult

    /** The probe failed. */
    data object Failure : NextResult
}
