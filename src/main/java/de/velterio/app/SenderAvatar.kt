/*
 * Draws a circular sender avatar: a cropped bitmap inside a white ring when a bitmap is given,
 * otherwise the sender's initials in the message type's accent color on a white disc, which can be
 * ringed by a colored border.
 */
package de.velterio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape

/**
 * Reference size: the default font size is computed from it, so other sizes scale the text in
 * proportion.
 */
private val SENDER_AVATAR_SIZE = 88.dp

@Composable
fun SenderAvatar(
    type: MessageType,
    displayName: String,
    avatar: ImageBitmap? = null,
    modifier: Modifier = Modifier,
    size: Dp = SENDER_AVATAR_SIZE,
    borderWidth: Dp = size / 11f,
    initialsBorderColor: Color? = null,
) {
    // Font size scales with the avatar: 34sp at the default size.
    val textSize = (34f / SENDER_AVATAR_SIZE.value * size.value).sp
    // In the bitmap path, the white outer circle shows as a ring of borderWidth around the image;
    // at 88dp the default border is 8dp, which leaves a 72dp image.
    if (avatar != null) {
        Box(
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = avatar,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(size - borderWidth * 2)
                    .clip(CircleShape),
            )
        }
        // Returning early keeps the initials layout below from being drawn as well.
        return
    }

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(initialsBorderColor ?: Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // Without initialsBorderColor this inner disc fills the full size, so no ring shows; with
        // it, the colored outer disc shows as a ring around the white disc.
        Box(
            modifier = Modifier
                .size(if (initialsBorderColor != null) size - borderWidth * 2 else size)
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = senderInitials(displayName),
                color = type.accent,
                fontSize = textSize,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
