/*
 * Passes the entered code to onSubmitCode, stores its outcome, and clears submitting only after
 * that suspend call returns.
 */
package de.velterio.app

import androidx.compose.runtime.MutableState

private suspend fun codeEntrySubmit(
    onSubmitCode: suspend (String) -> PairingOutcome,
    code: MutableState<String>,
    outcome: MutableState<PairingOutcome?>,
    submitting: MutableState<Boolean>,
) {
    outcome.value = onSubmitCode(code.value)
    submitting.value = false
}
