/*
 * Draws a fixed set of twelve confetti pieces falling from top to bottom on a Canvas, each with
 * its own horizontal position, size, shape, speed and start delay. One infinite transition yields
 * a progress value per piece, running from just above the canvas to just below it, and the draw
 * pass maps that value to a y coordinate. Colours cycle through the chromatic palette without the
 * message type's accent. When system animations are turned off, every piece is drawn standing
 * still at 40% of the height.
 */
package de.velterio.app

import android.animation.ValueAnimator
import android.os.Build
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

// Fixed, hand-picked field; no runtime randomness.
private val CONFETTI_PIECES = listOf(
    ConfettiPiece(0.06f, 6f, true, 9000, 1000),
    ConfettiPiece(0.15f, 8f, false, 12000, 4000),
    ConfettiPiece(0.24f, 5f, true, 8000, 6000),
    ConfettiPiece(0.33f, 7f, true, 11000, 2000),
    ConfettiPiece(0.42f, 4f, true, 7000, 5000),
    ConfettiPiece(0.50f, 8f, false, 13000, 8000),
    ConfettiPiece(0.58f, 5f, true, 9500, 3000),
    ConfettiPiece(0.67f, 6f, true, 10000, 7000),
    ConfettiPiece(0.75f, 8f, false, 12500, 1500),
    ConfettiPiece(0.83f, 4f, true, 8500, 9000),
    ConfettiPiece(0.90f, 7f, true, 11500, 4500),
    ConfettiPiece(0.46f, 5f, true, 7500, 10000),
)

@Composable
internal fun ConfettiField(type: MessageType, modifier: Modifier = Modifier) {
    // The type's own accent colour is left out of the palette.
    val palette = remember(type) { BrandColor.chromatic.filterNot { it == type.accent } }
    // Read once through remember. Before API 26 the animator query does not exist, so animation is
    // taken as on. The value is not refreshed if the setting changes while this stays on screen.
    val animationsEnabled = remember {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()
    }

    // One infinite transition drives all pieces.
    val transition = rememberInfiniteTransition(label = "confetti")
    // Null entries mark pieces with no animation, and the list stays index-aligned with
    // CONFETTI_PIECES for the draw loop. The range -0.12 to 1.12 lets each piece start and finish
    // off-canvas. For example, FastForward with a 4000 ms offset starts the 12000 ms piece one
    // third into its fall, at about 0.29.
    val fall = CONFETTI_PIECES.map { piece ->
        if (!animationsEnabled) return@map null
        transition.animateFloat(
            initialValue = -0.12f,
            targetValue = 1.12f,
            animationSpec = infiniteRepeatable(
                animation = tween(piece.durationMillis, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
                initialStartOffset = StartOffset(piece.startOffsetMillis, StartOffsetType.FastForward),
            ),
            label = "confetti-piece",
        )
    }
    Canvas(modifier) {
        CONFETTI_PIECES.forEachIndexed { index, piece ->
            val color = palette[index % palette.size]
            val progress = fall[index]?.value ?: 0.4f
            val x = piece.xFraction * size.width
            val y = progress * size.height
            val dotSize = piece.sizeDp.dp.toPx()
            if (piece.rounded) {
                drawCircle(color, radius = dotSize / 2f, center = Offset(x, y))
            } else {
                // Strips are 1.6 times wider than tall and start a full dotSize left of x, so they
                // sit left of x rather than centred on it. For example, an 8 dp strip spans x
                // minus 8 dp to x plus 4.8 dp.
                drawRoundRect(
                    color = color,
                    topLeft = Offset(x - dotSize, y - dotSize / 2f),
                    size = Size(dotSize * 1.6f, dotSize),
                    cornerRadius = CornerRadius(dotSize / 3f),
                )
            }
        }
    }
}
