package de.velterio.app

import androidx.compose.runtime.MutableState
import de.velterio.app.sync.SetupStartResult

private suspend fun namePhaseSubmit(
    onStartSetup: suspend (String, String) -> SetupStartResult,
    inviteCode: String,
    onAdvance: (SetupStartResult.Success) -> Unit,
    name: MutableState<String>,
    failure: MutableState<SetupStartResult?>,
    submitting: MutableState<Boolean>,
) {
    val result = onStartSetup(name.value, inviteCode)
    if (result is SetupStartResult.Success) {
        onAdvance(result)
    } else {
        // Any non-success result is kept so the screen can show it.
        failure.value = result
    }
    // Cleared on success and failure alike, but only after onStartSetup returns; a throw leaves
    // submitting true.
    submitting.value = false
}
