/*
 * Sealed set of setup status results, where only Ready carries data: the tablet credential string.
 */
package de.velterio.app.sync

sealed interface SetupStatusResult {
    data object WaitingForScan : SetupStatusResult
    data object InProgress : SetupStatusResult
    data class Ready(val tabletCredential: String) : SetupStatusResult
    data object InvalidOrExpired : SetupStatusResult
    data object Failure : SetupStatusResult
}
