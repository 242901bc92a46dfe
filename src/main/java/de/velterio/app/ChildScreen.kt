/*
 * Turns the view model's flow state and prepared message content into the screen a child sees.
 * VelterioApp collects both state flows, shows the activation prompt while it is requested and the
 * flow is Calm, and otherwise hands off to ChildScreen. ChildScreen picks a screen by flow state,
 * and ContentScreen then picks one by content subtype. User actions travel back as ChildFlowEvent
 * values through viewModel::onEvent, so screens never change state directly.
 */
package de.velterio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

internal val CHILD_ENVELOPE_SIZE = 260.dp
internal val PHOTO_FRAME_CORNER_RADIUS = 20.dp
internal val PHOTO_FRAME_BORDER_WIDTH = 12.dp
internal val SENDER_AVATAR_PADDING = 40.dp

/** Photo bounding-box fraction of screen dimensions. */
const val PHOTO_FILL_FRACTION = 0.78f

/**
 * Top-level app composable: wires the [ChildFlowViewModel] to the Compose screen tree.
 *
 * While [showActivationPrompt] is set and the flow is calm, the activation prompt is shown;
 * once the flow leaves that state, [onActivationPromptComplete] is called.
 */
@Composable
fun VelterioApp(
    viewModel: ChildFlowViewModel = viewModel(),
    showActivationPrompt: Boolean = false,
    onActivationPromptComplete: () -> Unit = {},
) {
    // Each flow is collected separately, so a change to either one recomposes the tree.
    val state by viewModel.state.collectAsState()
    val content by viewModel.content.collectAsState()

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            when {
                // The prompt wins only when both are true; once the flag is set and the state
                // leaves Calm, the else branch runs instead.
                showActivationPrompt && state == ChildFlowState.Calm -> {
                    ActivationPromptScreen()
                }
                else -> {
                    // Keyed on Unit, the effect runs once each time this branch enters composition
                    // rather than on every recomposition. If the caller keeps the flag set and the
                    // state returns to Calm, the prompt shows again and the callback fires again
                    // on the next exit.
                    if (showActivationPrompt) {
                        LaunchedEffect(Unit) { onActivationPromptComplete() }
                    }
                    ChildScreen(
                        state = state,
                        content = content,
                        onEvent = viewModel::onEvent,
                    )
                }
            }
        }
    }
}

/** Activation prompt built on [CalmScaffold]. */
@Composable
private fun ActivationPromptScreen() {
    // The title string serves as the accessibility description of the whole scaffold.
    CalmScaffold(
        contentDescription = stringResource(R.string.activation_prompt_title),
        showMoon = true,
        content = ComposableSingletonsChildScreen.activationPromptLambda,
    )
}

/**
 * With no content yet, the envelope falls back to the photo message type.
 */
private fun PreparedContent?.messageType(): MessageType = when (this) {
    is PreparedContent.Photo -> MessageType.Photo
    is PreparedContent.Video -> MessageType.Video
    is PreparedContent.Voice -> MessageType.Voice
    null -> MessageType.Photo
}

/**
 * A null content yields an empty name, so the envelope can still render before content arrives.
 */
private fun PreparedContent?.senderDisplayName(): String = when (this) {
    is PreparedContent.Photo -> senderDisplayName
    is PreparedContent.Video -> senderDisplayName
    is PreparedContent.Voice -> senderDisplayName
    null -> ""
}

private fun PreparedContent?.senderAvatar(): ImageBitmap? = when (this) {
    is PreparedContent.Photo -> senderAvatar
    is PreparedContent.Video -> senderAvatar
    is PreparedContent.Voice -> senderAvatar
    null -> null
}

@Composable
fun ChildScreen(
    state: ChildFlowState,
    content: PreparedContent?,
    onEvent: (ChildFlowEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Computed for every state, but only the Envelope branch reads it.
    val msgType = content.messageType()

    when (state) {
        ChildFlowState.Calm -> CalmScreen(modifier)
        ChildFlowState.Envelope -> {
            EnvelopeScreen(
                onEvent,
                modifier,
                type = msgType,
                senderDisplayName = content.senderDisplayName(),
                senderAvatar = content.senderAvatar(),
            )
        }
        // Content and Replay share one screen and differ only by the isReplay flag.
        ChildFlowState.Content, ChildFlowState.Replay -> ContentScreen(
            content = content,
            onEvent = onEvent,
            modifier = modifier,
            isReplay = state == ChildFlowState.Replay,
        )
    }
}

@Composable
private fun ContentScreen(
    content: PreparedContent?,
    onEvent: (ChildFlowEvent) -> Unit,
    modifier: Modifier,
    isReplay: Boolean,
) {
    // Each subtype passes its own media field (bitmap or file path) plus the common sender fields.
    // Only Video also carries isVideoNote.
    when (content) {
        is PreparedContent.Photo -> PhotoScreen(
            photo = content.bitmap,
            onEvent = onEvent,
            modifier = modifier,
            isReplay = isReplay,
            senderDisplayName = content.senderDisplayName,
            senderAvatar = content.senderAvatar,
        )
        is PreparedContent.Video -> VideoScreen(
            path = content.path,
            onEvent = onEvent,
            modifier = modifier,
            isReplay = isReplay,
            senderDisplayName = content.senderDisplayName,
            senderAvatar = content.senderAvatar,
            isVideoNote = content.isVideoNote,
        )
        is PreparedContent.Voice -> VoiceScreen(
            voicePath = content.path,
            onEvent = onEvent,
            modifier = modifier,
            isReplay = isReplay,
            senderDisplayName = content.senderDisplayName,
            senderAvatar = content.senderAvatar,
        )
        // No content yet: plain ink-coloured backdrop.
        null -> Box(modifier.fillMaxSize().background(BrandColor.Ink))
    }
}
