package de.velterio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

private val VOICE_SENDER_AVATAR_SIZE = 200.dp

/** Voice content: the sender's avatar on the voice accent while the audio plays. */
@Composable
fun VoiceScreen(
    voicePath: String,
    onEvent: (ChildFlowEvent) -> Unit,
    modifier: Modifier = Modifier,
    isReplay: Boolean = false,
    senderDisplayName: String = "",
    senderAvatar: ImageBitmap? = null,
) {
    val type = MessageType.Voice
    rememberContentPlayer(voicePath, isReplay, onEvent)
    val voiceDescription = stringResource(R.string.voice_description)
    val replayAction = stringResource(R.string.replay_action)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(type.accent)
            .clickable {
                onEvent(if (isReplay) ChildFlowEvent.ReplayContent else ChildFlowEvent.FinishContent)
            }
            .semantics {
                // In replay the whole screen is the replay button, as on the photo and video screens.
                contentDescription = if (isReplay) replayAction else voiceDescription
                if (isReplay) role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        SenderAvatar(
            type = type,
            displayName = senderDisplayName,
            avatar = senderAvatar,
            size = VOICE_SENDER_AVATAR_SIZE,
        )
        // Drawn after the avatar, so the replay icon sits above it.
        ReplayOverlay(type = type, visible = isReplay)
    }
}
