package de.velterio.app.sync

/**
 * Outcome of a [PairingApi.redeem] call:
 *  - [Success]: HTTP 200, carrying the issued tablet credential.
 *  - [InvalidOrExpired]: HTTP 404 (unknown or expired code).
 *  - [Failure]: any other status, a 200 with a malformed body, or a network error.
 */
sealed interface PairingResult {
    /**
     * Holds the tablet_credential string exactly as read from the 200 response body.
     */
    data class Success(val tabletCredential: String) : PairingResult
    data object InvalidOrExpired : PairingResult
    data object Failure : PairingResult
}
