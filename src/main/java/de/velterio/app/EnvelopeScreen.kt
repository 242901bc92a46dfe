/*
 * Shows a full-screen envelope tinted with the message type's accent colour, and a tap anywhere on
 * it sends ChildFlowEvent.OpenEnvelope to the caller. Its Box stacks three children around the
 * centre in order: confetti over the whole area, the envelope image at CHILD_ENVELOPE_SIZE, and
 * the sender avatar shifted off centre. Later children draw on top of earlier ones, so the avatar
 * sits above the envelope and the confetti stays behind both.
 */
package de.velterio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The avatar's offsets are measured from the Box centre: 120dp right and, because the y value is
 * negative, 78dp up.
 */
private val ENVELOPE_SENDER_AVATAR_SIZE = 200.dp
private val ENVELOPE_SENDER_AVATAR_OFFSET_X = 120.dp
private val ENVELOPE_SENDER_AVATAR_OFFSET_Y = (-78).dp
private val ENVELOPE_SENDER_AVATAR_BORDER_WIDTH = 6.dp

@Composable
fun EnvelopeScreen(
    onEvent: (ChildFlowEvent) -> Unit,
    modifier: Modifier,
    type: MessageType = MessageType.Photo,
    senderDisplayName: String = "",
    senderAvatar: ImageBitmap? = null,
) {
    // The text is read here because stringResource is composable and cannot be called inside the
    // non-composable semantics lambda.
    val description = stringResource(R.string.open_envelope_description)
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(type.accent)
                .clickable { onEvent(ChildFlowEvent.OpenEnvelope) }
                .semantics {
                    // The whole screen is announced as one button with this description, and the
                    // envelope image has a null description, so it is not read on its own.
                    contentDescription = description
                    role = Role.Button
                },
        contentAlignment = Alignment.Center,
    ) {
        // matchParentSize fills the Box without changing how large the Box measures itself.
        ConfettiField(type, modifier = Modifier.matchParentSize())
        Image(
            painter = painterResource(R.drawable.ic_envelope_on_color),
            contentDescription = null,
            modifier = Modifier.size(CHILD_ENVELOPE_SIZE),
        )
        // The initials border uses the same accent as the background, so it blends with the screen
        // colour.
        SenderAvatar(
            type = type,
            displayName = senderDisplayName,
            avatar = senderAvatar,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(
                    x = ENVELOPE_SENDER_AVATAR_OFFSET_X,
                    y = ENVELOPE_SENDER_AVATAR_OFFSET_Y,
                ),
            size = ENVELOPE_SENDER_AVATAR_SIZE,
            borderWidth = ENVELOPE_SENDER_AVATAR_BORDER_WIDTH,
            initialsBorderColor = type.accent,
        )
    }
}
