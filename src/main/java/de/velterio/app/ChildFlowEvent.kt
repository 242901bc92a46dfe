/*
 * Input events that drive ChildFlow between screens, each a singleton compared by equality.
 */
package de.velterio.app

sealed interface ChildFlowEvent {
    data object MessageReady : ChildFlowEvent
    data object OpenEnvelope : ChildFlowEvent
    data object FinishContent : ChildFlowEvent
    data object ReplayContent : ChildFlowEvent
    data object ReplayWindowElapsed : ChildFlowEvent
    data object RestoreSafeState : ChildFlowEvent
}
