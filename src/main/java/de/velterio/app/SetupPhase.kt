/*
 * Closed set of setup states; Name and Qr carry the invite code, and Qr also holds the setup token
 * and link.
 */
package de.velterio.app

internal sealed interface SetupPhase {
    data object Invite : SetupPhase

    data class Name(
        val inviteCode: String,
    ) : SetupPhase

    data class Qr(
        val inviteCode: String,
        val setupToken: String,
        val botCreationLink: String,
    ) : SetupPhase
}
