/*
 * Runs the child screen flow as a state machine. The flow goes from Calm to Envelope to Content to
 * Replay, and from Replay either back to Content or to Calm. onEvent changes state and returns it,
 * and callers can only read state.
 */
package de.velterio.app

class ChildFlow(initialState: ChildFlowState = ChildFlowState.Calm) {
    var state: ChildFlowState = initialState
        private set

    fun onEvent(event: ChildFlowEvent): ChildFlowState {
        // An event with no transition from the current state leaves the state unchanged.
        state = when (state) {
            ChildFlowState.Calm -> if (event == ChildFlowEvent.MessageReady) ChildFlowState.Envelope else state
            ChildFlowState.Envelope -> if (event == ChildFlowEvent.OpenEnvelope) ChildFlowState.Content else state
            ChildFlowState.Content -> if (event == ChildFlowEvent.FinishContent) ChildFlowState.Replay else state
            ChildFlowState.Replay -> when (event) {
                ChildFlowEvent.ReplayContent -> ChildFlowState.Content
                ChildFlowEvent.ReplayWindowElapsed,
                ChildFlowEvent.RestoreSafeState,
                -> ChildFlowState.Calm
                else -> state
            }
        }
        return state
    }
}
