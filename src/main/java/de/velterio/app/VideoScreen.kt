/*
 * Shows a recorded video inside a framed window that fills most of the screen, and runs its
 * playback until the content is finished or replayed. VideoScreen builds a listener that tracks
 * the video's aspect ratio and its first rendered frame, and passes it to rememberContentPlayer.
 * It then sizes a PlayerView and a masking Canvas from that ratio. rememberContentPlayer owns one
 * ExoPlayer per path: it prepares the player, releases it on dispose, and turns a natural end or a
 * replay window into ChildFlowEvent callbacks. A tap anywhere sends FinishContent or
 * ReplayContent, depending on isReplay.
 */
package de.velterio.app

import android.net.Uri
import android.view.LayoutInflater
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import kotlinx.coroutines.delay

/**
 * Pause after a natural end before FinishContent is sent. It applies only outside replay mode.
 */
const val VIDEO_END_HOLD_MILLIS = 1_000L

@Composable
fun VideoScreen(
    path: String,
    onEvent: (ChildFlowEvent) -> Unit,
    modifier: Modifier = Modifier,
    isReplay: Boolean = false,
    type: MessageType = MessageType.Video,
    senderDisplayName: String = "",
    senderAvatar: ImageBitmap? = null,
    isVideoNote: Boolean = false
) {
    // Starts at 16:9 until the player reports a real size. Keying on path resets both the ratio
    // and frameReady when a new file is shown.
    val videoRatio = remember(path) { mutableFloatStateOf(16f / 9f) }
    var frameReady by remember(path) { mutableStateOf(false) }
    val videoListener = remember(path) {
        object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // A size with zero height, such as an unknown size, keeps the previous ratio
                // instead of dividing by zero.
                if (videoSize.height != 0) {
                    // For example, 1920x1080 gives about 1.78, and 1080x1920 gives 0.5625.
                    videoRatio.floatValue = videoSize.width.toFloat() / videoSize.height.toFloat()
                }
            }
            override fun onRenderedFirstFrame() {
                frameReady = true
            }
        }
    }
    // The listener is attached by the player helper before prepare(), so the first size and
    // first-frame callbacks reach this screen.
    val player = rememberContentPlayer(path, isReplay, onEvent, videoListener)

    val videoDescription = stringResource(R.string.video_description)
    val replayAction = stringResource(R.string.replay_action)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(type.accent)
            .clickable {
                // The tap target covers the whole screen, so a tap outside the video frame also
                // ends or replays the content.
                onEvent(
                    if (isReplay) ChildFlowEvent.ReplayContent else ChildFlowEvent.FinishContent
                )
            }
            .then(
                if (isReplay) {
                    // Only replay mode exposes the root as a button. Otherwise the video frame
                    // below carries the description.
                    Modifier.semantics {
                        contentDescription = replayAction
                        role = Role.Button
                    }
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // maxWidth and maxHeight here are the fraction-filled area that the frame is fitted into.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(PHOTO_FILL_FRACTION),
            contentAlignment = Alignment.Center
        ) {
            // For video notes the inner circular clip is square. For normal
            // videos the frame follows the video's aspect ratio.
            val frameRatio = maxWidth / maxHeight
            // Fits the frame inside the available area without cropping. For an area of 360x640 dp
            // (ratio 0.5625), a 1.78 video is wider, so it gets 360 x about 202 dp. A 0.5625 video
            // is not wider, so it gets 640 high and 360 wide. A video note gets a 360x360 square.
            val frameSize = when {
                isVideoNote -> {
                    val side = minOf(maxWidth, maxHeight)
                    DpSize(side, side)
                }
                // Dp divided by Dp yields a plain Float, so this compares two ratios directly.
                videoRatio.floatValue > frameRatio -> {
                    DpSize(
                        maxWidth,
                        maxWidth / videoRatio.floatValue
                    )
                }
                else -> {
                    DpSize(
                        maxHeight * videoRatio.floatValue,
                        maxHeight
                    )
                }
            }
            // Player and frame stay invisible until the first video frame has rendered.
            AndroidView(
                modifier = Modifier
                    .size(frameSize)
                    .alpha(if (frameReady) 1f else 0f)
                    .then(
                        // Replay: decorative — the root Box already carries the
                        // replay button role.
                        if (isReplay) Modifier else Modifier.semantics {
                            contentDescription = videoDescription
                        }
                    ),
                factory = {
                    val view = LayoutInflater.from(it)
                        .inflate(R.layout.view_video_player, null, false) as PlayerView
                    view.player = player
                    view
                },
                // A new path brings a new player; the view is rebound to it here.
                update = { it.player = player }
            )

            // Overlay covering the area the video doesn't fill. Frame shape:
            // rounded rect for normal videos, circle for video notes.
            Canvas(
                modifier = Modifier
                    .size(frameSize)
                    .alpha(if (frameReady) 1f else 0f)
            ) {
                // The rect spans the whole canvas, which has the same size as the player view
                // beneath it.
                val frameRect = Rect(
                    offset = Offset.Zero,
                    size = size
                )
                val innerPath = Path()
                if (isVideoNote) {
                    innerPath.addOval(frameRect)
                } else {
                    innerPath.addRoundRect(
                        RoundRect(
                            rect = frameRect,
                            cornerRadius = CornerRadius(
                                PHOTO_FRAME_CORNER_RADIUS.toPx()
                            )
                        )
                    )
                }
                // The outer shape is the full rectangle, and the inner one is the visible window.
                val outerPath = Path().apply {
                    addRect(frameRect)
                }
                // Subtracting the window from the rectangle leaves only the corners, or everything
                // outside the circle. Painting these in the accent colour hides the video there.
                val maskPath = Path().apply {
                    op(outerPath, innerPath, PathOperation.Difference)
                }
                drawPath(path = maskPath, color = type.accent)
                // A stroke is centred on its path, so the border shapes are pulled in by half the
                // width to keep the whole line inside the canvas.
                val strokeWidthPx = PHOTO_FRAME_BORDER_WIDTH.toPx()
                if (isVideoNote) {
                    // With radius minDimension / 2 minus half the stroke, the stroke's outer edge
                    // touches the canvas edge. For a 200 px side and 8 px stroke, that is a radius
                    // of 96.
                    drawCircle(
                        color = Color.White,
                        radius = size.minDimension / 2f - strokeWidthPx / 2f,
                        style = Stroke(width = strokeWidthPx)
                    )
                } else {
                    // The rect is inset by half the stroke on each side, so its size shrinks by
                    // the full stroke width.
                    val inset = strokeWidthPx / 2f
                    // The corner radius is reduced by the same inset, so the stroke's outer edge
                    // follows the mask's rounded corner.
                    drawRoundRect(
                        color = Color.White,
                        topLeft = Offset(inset, inset),
                        size = Size(
                            size.width - strokeWidthPx,
                            size.height - strokeWidthPx
                        ),
                        cornerRadius = CornerRadius(
                            PHOTO_FRAME_CORNER_RADIUS.toPx() - inset
                        ),
                        style = Stroke(width = strokeWidthPx)
                    )
                }
            }

        }
        // Drawn after the frame, so it sits on top of the video while replay mode is active.
        ReplayOverlay(type = type, visible = isReplay)
        SenderAvatar(
            type = type,
            displayName = senderDisplayName,
            avatar = senderAvatar,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(
                    top = SENDER_AVATAR_PADDING,
                    end = SENDER_AVATAR_PADDING
                )
        )
    }
}

/**
 * Playback shared by VideoScreen and VoiceScreen: plays [path] from composition on, finishes the
 * content after a natural end, and handles the replay window. [extraListener] is attached with
 * the player's own.
 */
@Composable
internal fun rememberContentPlayer(
    path: String,
    isReplay: Boolean,
    onEvent: (ChildFlowEvent) -> Unit,
    extraListener: Player.Listener? = null,
): ExoPlayer {
    val context = LocalContext.current
    // A new path creates a new player. The old one is released by the onDispose below, because
    // that effect is keyed on the player instance.
    val player = remember(path) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
        }
    }
    // Keyed on path, so a new file starts without an end flag or replay history.
    var playbackNaturallyEnded by remember(path) { mutableStateOf(false) }
    // Set once a replay window has started; leaving replay mode afterwards
    // restarts playback from the beginning.
    var everReplayed by remember(path) { mutableStateOf(false) }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Only STATE_ENDED sets the flag. No other state clears it; that happens only when
                // leaving replay below.
                if (state == Player.STATE_ENDED) playbackNaturallyEnded = true
            }
        }
        // Both listeners are attached before prepare() so no end, size or first-frame callback is
        // missed.
        player.addListener(listener)
        extraListener?.let(player::addListener)
        player.prepare()
        // Playback begins as soon as preparation finishes, with no separate play() call.
        player.playWhenReady = true
        // This runs when the path changes or the screen leaves composition, so each player is
        // released exactly once.
        onDispose {
            player.removeListener(listener)
            extraListener?.let(player::removeListener)
            player.release()
        }
    }

    // A change of the flag restarts this effect, which cancels a pending hold. isReplay is read
    // when the effect launches, so an end during replay sends nothing.
    LaunchedEffect(playbackNaturallyEnded) {
        if (playbackNaturallyEnded && !isReplay) {
            delay(VIDEO_END_HOLD_MILLIS)
            onEvent(ChildFlowEvent.FinishContent)
        }
    }
    // If replay mode ends before the window elapses, this coroutine is cancelled and
    // ReplayWindowElapsed is not sent.
    LaunchedEffect(isReplay) {
        // Pausing stops playback for the whole replay window. On the initial composition with
        // isReplay false, everReplayed is still false, so nothing restarts.
        if (isReplay) {
            everReplayed = true
            player.pause()
            delay(REPLAY_WINDOW_MILLIS)
            onEvent(ChildFlowEvent.ReplayWindowElapsed)
        } else if (everReplayed) {
            // Leaving replay mode after a replay: play again from the start.
            playbackNaturallyEnded = false
            // The end flag is cleared first, so the next natural end moves it from false to true
            // again and re-arms the FinishContent hold.
            player.seekTo(0)
            player.play()
        }
    }

    // Callers receive the same instance for as long as the path stays unchanged.
    return player
}
