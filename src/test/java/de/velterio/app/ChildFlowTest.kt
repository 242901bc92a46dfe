/*
 * Checks ChildFlow's whole transition table: each of the four states meets each of the six events
 * on a fresh ChildFlow, and both the returned state and flow.state must match the expected one.
 */
package de.velterio.app

import de.velterio.app.ChildFlowEvent.FinishContent
import de.velterio.app.ChildFlowEvent.MessageReady
import de.velterio.app.ChildFlowEvent.OpenEnvelope
import de.velterio.app.ChildFlowEvent.ReplayContent
import de.velterio.app.ChildFlowEvent.ReplayWindowElapsed
import de.velterio.app.ChildFlowEvent.RestoreSafeState
import de.velterio.app.ChildFlowState.Calm
import de.velterio.app.ChildFlowState.Content
import de.velterio.app.ChildFlowState.Envelope
import de.velterio.app.ChildFlowState.Replay
import org.junit.Assert.assertEquals
import org.junit.Test

class ChildFlowTest {
    @Test fun eachStateTakesOnlyItsEventsAndIgnoresTheRest() {
        // Only these six pairs move the flow, e.g. Replay with ReplayContent returns to Content.
        val moves = mapOf(
            (Calm to MessageReady) to Envelope,
            (Envelope to OpenEnvelope) to Content,
            (Content to FinishContent) to Replay,
            (Replay to ReplayContent) to Content,
            (Replay to ReplayWindowElapsed) to Calm,
            (Replay to RestoreSafeState) to Calm,
        )
        val events = listOf(MessageReady, OpenEnvelope, FinishContent, ReplayContent, ReplayWindowElapsed, RestoreSafeState)
        for (state in listOf(Calm, Envelope, Content, Replay)) {
            for (event in events) {
                val flow = ChildFlow(state)
                // Pairs missing from moves must leave the state as it was, e.g. Calm with
                // FinishContent stays Calm.
                val expected = moves[state to event] ?: state
                assertEquals("$state + $event", expected, flow.onEvent(event))
                assertEquals(expected, flow.state)
            }
        }
    }
}
