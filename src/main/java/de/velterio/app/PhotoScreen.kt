/*
 * Shows a received photo full screen on the message type's accent colour, inside a frame sized to
 * the photo's own aspect ratio, with a replay overlay and the sender's avatar drawn over it. A
 * timer keyed on isReplay sends ReplayWindowElapsed after REPLAY_WINDOW_MILLIS in replay mode, or
 * FinishContent after PHOTO_VIEW_WINDOW_MILLIS otherwise. A tap anywhere sends ReplayContent in
 * replay mode and FinishContent otherwise. In replay mode the accessibility description moves from
 * the image to the whole surface, which is announced as a button.
 */
package de.velterio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpSize
import kotlinx.coroutines.delay

/**
 * Fifteen seconds: how long a photo stays on screen outside replay mode before FinishContent is
 * sent without a tap.
 */
internal const val PHOTO_VIEW_WINDOW_MILLIS = 15_000L

@Composable
internal fun PhotoScreen(
    photo: ImageBitmap,
    onEvent: (ChildFlowEvent) -> Unit,
    modifier: Modifier = Modifier,
    isReplay: Boolean = false,
    type: MessageType = MessageType.Photo,
    senderDisplayName: String = "",
    senderAvatar: ImageBitmap? = null,
) {
    // Keyed on isReplay, so changing the mode cancels the running delay and starts the other
    // window from zero. Recompositions with the same value keep the timer going. Leaving
    // composition cancels the delay, so no event is sent.
    LaunchedEffect(isReplay) {
        if (isReplay) {
            delay(REPLAY_WINDOW_MILLIS)
            onEvent(ChildFlowEvent.ReplayWindowElapsed)
        } else {
            delay(PHOTO_VIEW_WINDOW_MILLIS)
            onEvent(ChildFlowEvent.FinishContent)
        }
    }
    val photoDescription = stringResource(R.string.photo_description)
    val replayAction = stringResource(R.string.replay_action)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(type.accent)
            .clickable {
                onEvent(if (isReplay) ChildFlowEvent.ReplayContent else ChildFlowEvent.FinishContent)
            }
            .then(
                if (isReplay) {
                    // Only in replay mode is the whole surface given the replay label and the
                    // button role.
                    Modifier.semantics {
                        contentDescription = replayAction
                        role = Role.Button
                    }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(PHOTO_FILL_FRACTION),
            contentAlignment = Alignment.Center,
        ) {
            // Fit the frame to the photo's aspect ratio within the available space
            val photoAspectRatio = photo.width.toFloat() / photo.height.toFloat()
            // Dividing Dp by Dp gives a plain Float ratio, which can be compared with
            // photoAspectRatio.
            val frameAspectRatio = maxWidth / maxHeight
            // For example, a 4000x3000 photo (ratio 1.33) in a 300x600 dp frame (ratio 0.5) is
            // wider than the frame, so it gets 300x225 dp. A 1000x2000 photo (ratio 0.5) in a
            // 300x400 dp frame (ratio 0.75) gets 200x400 dp.
            val frameSize =
                if (photoAspectRatio > frameAspectRatio) {
                    DpSize(maxWidth, maxWidth / photoAspectRatio)
                } else {
                    DpSize(maxHeight * photoAspectRatio, maxHeight)
                }
            Image(
                bitmap = photo,
                contentDescription = if (isReplay) null else photoDescription,
                modifier = Modifier
                    .size(frameSize)
                    .border(
                        PHOTO_FRAME_BORDER_WIDTH,
                        Color.White,
                        RoundedCornerShape(PHOTO_FRAME_CORNER_RADIUS),
                    )
                    .clip(RoundedCornerShape(PHOTO_FRAME_CORNER_RADIUS))
                    .then(
                        if (isReplay) {
                            Modifier
                        } else {
                            Modifier.semantics { contentDescription = photoDescription }
                        },
                    ),
                contentScale = ContentScale.Fit,
            )
        }
        // Children of a Box stack in call order, so the overlay is drawn over the photo and the
        // avatar over both.
        ReplayOverlay(type, isReplay)
        SenderAvatar(
            type = type,
            displayName = senderDisplayName,
            avatar = senderAvatar,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = SENDER_AVATAR_PADDING, end = SENDER_AVATAR_PADDING),
        )
    }
}
