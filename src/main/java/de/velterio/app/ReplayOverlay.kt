/*
 * Draws a translucent black scrim over the parent Box and a centred white disc holding a replay
 * arrow in the message type's accent colour. The overall fade follows `visible` through
 * animateFloatAsState. A LaunchedEffect keyed on `visible` drives two Animatables: the arc's dash
 * phase and the icon's own alpha. When the system has animators turned off, each timed transition
 * becomes an instant snap.
 */
package de.velterio.app

import android.animation.ValueAnimator
import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Overlay with a dark scrim and a round replay icon: it fades in, holds briefly, then unwinds
// the icon's arc and hides the icon.
const val REPLAY_WINDOW_MILLIS = 10_000L
private const val REPLAY_OVERLAY_FADE_MILLIS = 200
private const val REPLAY_ICON_HOLD_MILLIS = 1_000L
/**
 * The 1,000 ms hold plus this 9,000 ms unwind add up to the 10,000 ms of REPLAY_WINDOW_MILLIS.
 */
private const val REPLAY_ICON_UNWIND_MILLIS = 9_000
private const val REPLAY_ICON_VIEWBOX = 64f
/**
 * The dash and the gap are each 120 units, longer than the arc, which is about 115 units (radius
 * 22 over 300 degrees). At phase 0 the whole arc is drawn; at phase 120 only gap falls on it, so
 * it vanishes.
 */
private const val REPLAY_ICON_ARC_DASH_LENGTH = 120f
private const val REPLAY_SCRIM_ALPHA = 0.32f

@Composable
fun BoxScope.ReplayOverlay(type: MessageType, visible: Boolean) {
    // ValueAnimator.areAnimatorsEnabled exists only from API 26, so older devices are treated as
    // having animations on. The result is computed once and kept across recompositions.
    val animationsEnabled = remember {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            ValueAnimator.areAnimatorsEnabled()
    }
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = if (animationsEnabled) {
            tween(REPLAY_OVERLAY_FADE_MILLIS)
        } else {
            snap()
        },
        label = "replay-overlay",
    )
    val arcOffset = remember { Animatable(0f) }
    val iconAlpha = remember { Animatable(1f) }

    // A change of `visible` cancels any running unwind. Hiding leaves both values where they
    // stopped; the next show resets them.
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        arcOffset.snapTo(0f)
        iconAlpha.snapTo(1f)
        delay(REPLAY_ICON_HOLD_MILLIS)
        if (animationsEnabled) {
            arcOffset.animateTo(
                targetValue = REPLAY_ICON_ARC_DASH_LENGTH,
                animationSpec = tween(REPLAY_ICON_UNWIND_MILLIS),
            )
        } else {
            arcOffset.snapTo(REPLAY_ICON_ARC_DASH_LENGTH)
        }
        // Once the unwind ends, the icon is hidden while the scrim stays, since the scrim depends
        // only on `alpha`.
        iconAlpha.snapTo(0f)
    }

    // Nothing is emitted once the fade-out reaches zero, but the scrim and icon keep drawing while
    // it runs.
    if (alpha <= 0f) return
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(Color.Black.copy(alpha = alpha * REPLAY_SCRIM_ALPHA)),
    )
    Box(
        modifier = Modifier
            .align(Alignment.Center)
            .size(96.dp)
            .alpha(alpha * iconAlpha.value)
            .clip(CircleShape)
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(56.dp)) {
            // Icon geometry is given in a 64x64 viewbox, scaled to the canvas width.
            val scale = size.width / REPLAY_ICON_VIEWBOX
            withTransform({ scale(scale, scale, Offset.Zero) }) {
                val arc = Path().apply {
                    // The negative sweep runs counterclockwise from 210 degrees and leaves a 60
                    // degree opening. As the phase grows, the dash shrinks back from the far end
                    // toward the start point near (13, 21).
                    addArc(Rect(10f, 10f, 54f, 54f), startAngleDegrees = 210f, sweepAngleDegrees = -300f)
                }
                drawPath(
                    path = arc,
                    color = type.accent,
                    style = Stroke(
                        width = 8f,
                        cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(
                            intervals = floatArrayOf(
                                REPLAY_ICON_ARC_DASH_LENGTH,
                                REPLAY_ICON_ARC_DASH_LENGTH,
                            ),
                            phase = arcOffset.value,
                        ),
                    ),
                )
                val triangle = Path().apply {
                    // The arrowhead sits beside the arc's start point, which stays drawn longest
                    // while the arc unwinds.
                    moveTo(8f, 10f)
                    lineTo(8f, 28f)
                    lineTo(24f, 19f)
                    close()
                }
                drawPath(triangle, type.accent)
            }
        }
    }
}
