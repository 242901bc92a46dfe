/*
 * Lists the outcomes start can report: a token with link, three specific rejections, or a generic
 * failure.
 */
package de.velterio.app.sync

sealed interface SetupStartResult {
    data class Success(val setupToken: String, val botCreationLink: String) : SetupStartResult
    data object InvalidInviteCode : SetupStartResult
    data object InvalidDisplayName : SetupStartResult
    data object NotConfigured : SetupStartResult
    data object Failure : SetupStartResult
}
