package de.velterio.app

internal suspend fun qrPhaseOnBack(
    onAbandonSetup: suspend (String) -> Unit,
    setupToken: String,
    onBackToNamePhase: () -> Unit,
) {
    // Awaited first; if abandoning throws, the name phase is never shown.
    onAbandonSetup(setupToken)
    onBackToNamePhase()
}
