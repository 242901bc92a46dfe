package de.velterio.app

/** The result of submitting a pairing code. */
sealed interface PairingOutcome {
    data object Success : PairingOutcome

    /**
     * Invalid and expired codes are reported as the same case.
     */
    data object InvalidOrExpired : PairingOutcome

    /** Could not reach the backend — distinct from a bad code. */
    data object NetworkFailure : PairingOutcome
}
