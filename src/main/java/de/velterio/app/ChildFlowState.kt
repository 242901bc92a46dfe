/*
 * The four screens that ChildFlow can be in.
 */
package de.velterio.app

sealed interface ChildFlowState {
    data object Calm : ChildFlowState
    data object Envelope : ChildFlowState
    data object Content : ChildFlowState
    data object Replay : ChildFlowState
}
