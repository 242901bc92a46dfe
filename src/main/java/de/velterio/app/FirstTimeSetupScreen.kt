/*
 * Runs a three-step pairing flow: the user enters an invite code, then a name, and then sees a QR
 * code for a link while the app polls until pairing finishes or the code expires.
 * FirstTimeSetupScreen holds a single SetupPhase value and swaps the phase composable on each
 * change. The Invite phase yields the code. The Name phase sends name and code to onStartSetup and
 * carries the token and link from a Success onward. The Qr phase polls with that token and hands
 * the credential to onSetupReady. Back steps one phase earlier, and in the Qr phase it first
 * abandons the token.
 */
package de.velterio.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import de.velterio.app.sync.SetupStartResult
import de.velterio.app.sync.SetupStatusResult

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Multi-step first-time pairing flow starting from the invite code. */
@Composable
fun FirstTimeSetupScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onStartSetup: suspend (String, String) -> SetupStartResult = { _, _ -> SetupStartResult.Failure },
    onAbandonSetup: suspend (String) -> Unit = {},
    onPollStatus: suspend (String) -> SetupStatusResult = { SetupStatusResult.Failure },
    onSetupReady: suspend (String) -> Unit = {},
) {
    // The phase starts at Invite and is the only navigation state. Each later phase carries the
    // invite code, so stepping back from Qr to Name rebuilds Name with the same code.
    val phase = remember { mutableStateOf<SetupPhase>(SetupPhase.Invite) }
    when (val current = phase.value) {
        // Each branch passes a callback that replaces phase.value. The recomposition that follows
        // disposes the old phase's state, scopes and effects.
        SetupPhase.Invite ->
            InvitePhase(modifier = modifier, onBack = onBack) { inviteCode ->
                phase.value = SetupPhase.Name(inviteCode)
            }
        is SetupPhase.Name ->
            NamePhase(
                modifier = modifier,
                onBack = { phase.value = SetupPhase.Invite },
                inviteCode = current.inviteCode,
                onStartSetup = onStartSetup,
            ) { success ->
                phase.value = SetupPhase.Qr(current.inviteCode, success.setupToken, success.botCreationLink)
            }
        is SetupPhase.Qr -> QrPhase(
            modifier = modifier,
            setupToken = current.setupToken,
            botCreationLink = current.botCreationLink,
            onAbandonSetup = onAbandonSetup,
            onBackToNamePhase = { phase.value = SetupPhase.Name(current.inviteCode) },
            onPollStatus = onPollStatus,
            onSetupReady = onSetupReady,
        )
    }
}

@Composable
private fun InvitePhase(modifier: Modifier, onBack: () -> Unit, onAdvance: (String) -> Unit) {
    // The code starts empty, so Continue is disabled until exactly INVITE_CODE_LENGTH characters
    // are present.
    val code = remember { mutableStateOf("") }
    val title = stringResource(R.string.setup_invite_title)
    // The system back button in this first phase leaves the flow through the caller's onBack.
    BackHandler(onBack = onBack)

    CalmScaffold(title, true, modifier) {
        // Title + body grouped tight so they read as one block.
        Text(
            title,
            color = Color.White,
            fontSize = TITLE_FONT_SIZE,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(TITLE_BODY_SPACING))
        Text(
            stringResource(R.string.setup_invite_body),
            modifier = Modifier.width(BODY_MAX_WIDTH),
            color = MUTED_TEXT_COLOR,
            fontSize = BODY_FONT_SIZE,
            textAlign = TextAlign.Center,
        )

        // Input grouped apart from the question above it.
        Spacer(Modifier.height(BODY_ACTION_SPACING))

        // Length limiting, if any, happens inside PairingCodeInput. This screen only compares the
        // final length for equality.
        PairingCodeInput(
            code = code.value,
            onCodeChange = {
                code.value = it
            },
            enabled = true,
            contentDescription = title,
            length = INVITE_CODE_LENGTH,
            testTag = "invite_code_input",
        )

        Spacer(Modifier.height(BODY_ACTION_SPACING))

        // Continue only once the full code has been entered.
        val filled = code.value.length == INVITE_CODE_LENGTH
        // The button is enabled only at exactly 8 characters. For example, 7 characters keep it
        // disabled, and the entered code is passed unchanged to the Name phase.
        PillButton(
            text = stringResource(R.string.setup_name_continue),
            loading = false,
            enabled = filled,
            onClick = {
                onAdvance(code.value)
            },
        )
    }
}

@Composable
private fun NamePhase(
    modifier: Modifier,
    onBack: () -> Unit,
    inviteCode: String,
    onStartSetup: suspend (String, String) -> SetupStartResult,
    onAdvance: (SetupStartResult.Success) -> Unit,
) {
    // These states are local to this phase, so going back to Invite and returning starts with an
    // empty name and no error.
    val name = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    // This holds a non-success result from onStartSetup. It is cleared when a new attempt starts.
    val outcome = remember { mutableStateOf<SetupStartResult?>(null) }
    val scope = rememberCoroutineScope()
    val title = stringResource(R.string.setup_name_title)
    // Back returns to the Invite phase without calling any setup callback.
    BackHandler(onBack = onBack)

    CalmScaffold(title, true, modifier) {
        // Title + body grouped tight.
        Text(
            title,
            color = Color.White,
            fontSize = TITLE_FONT_SIZE,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(TITLE_BODY_SPACING))
        Text(
            stringResource(R.string.setup_name_body),
            modifier = Modifier.width(BODY_MAX_WIDTH),
            color = MUTED_TEXT_COLOR,
            fontSize = BODY_FONT_SIZE,
            textAlign = TextAlign.Center,
        )

        // Input grouped apart from the question above it, as in the invite phase.
        Spacer(Modifier.height(BODY_ACTION_SPACING))

        NameInput(
            name = name.value,
            onNameChange = { value ->
                if (value.length <= NAME_MAX_LENGTH) name.value = value
            },
            enabled = !isSubmitting.value,
            description = title,
        )

        Spacer(Modifier.height(BODY_ACTION_SPACING))

        // A name of only whitespace, such as "   ", counts as blank and keeps the button disabled.
        // The button is also disabled while a request runs.
        val canContinue = !isSubmitting.value && name.value.isNotBlank()
        // Clicking first sets isSubmitting, which disables both the input and the button until the
        // coroutine resets it. The click then clears any earlier error message before the request
        // starts.
        PillButton(
            text = stringResource(R.string.setup_name_continue),
            loading = isSubmitting.value,
            enabled = canContinue,
            onClick = {
                isSubmitting.value = true
                outcome.value = null
                scope.launch {
                    // The coroutine reads the name when it runs. The input is already disabled, so
                    // the value sent matches what was shown.
                    val result = onStartSetup(name.value, inviteCode)
                    // isSubmitting is reset before the branch, so a failure re-enables the input
                    // and button for another try.
                    isSubmitting.value = false
                    if (result is SetupStartResult.Success) {
                        // On success only the parent advances the phase, so this phase's state is
                        // discarded.
                        onAdvance(result)
                    } else {
                        // Any non-success result is kept so the message below can pick its text.
                        outcome.value = result
                    }
                }
            },
        )

        // InvalidInviteCode gets its own message. Every other non-success result shares the
        // generic error text.
        outcome.value?.let { result ->
            Spacer(Modifier.height(ACTION_STATUS_SPACING))
            // Invite-specific failure gets its own copy.
            val message = if (result is SetupStartResult.InvalidInviteCode) {
                R.string.setup_name_invite_invalid
            } else {
                R.string.setup_name_error
            }
            Text(
                stringResource(message),
                color = BrandColor.Orange,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The name length cap enforced in onNameChange.
 */
private const val NAME_MAX_LENGTH = 64

@Composable
private fun NameInput(
    name: String,
    onNameChange: (String) -> Unit,
    enabled: Boolean,
    description: String,
) {
    Box(
        modifier = Modifier
            .width(BODY_MAX_WIDTH)
            .border(1.dp, CODE_BOX_BORDER_COLOR, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder shows only while the name is empty. The Box stacks the text field over
        // it in the same corner.
        if (name.isEmpty()) {
            Text(
                text = stringResource(R.string.setup_name_placeholder),
                color = MUTED_TEXT_COLOR.copy(alpha = 0.6f),
                fontSize = 16.sp,
            )
        }
        // The test tag and content description let tests and accessibility services find this
        // field.
        BasicTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("setup_name_input")
                .semantics { contentDescription = description },
            enabled = enabled,
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            cursorBrush = SolidColor(Color.White),
        )
    }
}

@Composable
private fun QrPhase(
    modifier: Modifier,
    setupToken: String,
    botCreationLink: String,
    onAbandonSetup: suspend (String) -> Unit,
    onBackToNamePhase: () -> Unit,
    onPollStatus: suspend (String) -> SetupStatusResult,
    onSetupReady: suspend (String) -> Unit,
) {
    // The flag is keyed on setupToken, so a different token starts with the waiting indicator
    // again.
    val expired = remember(setupToken) { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val title = stringResource(R.string.setup_qr_title)
    // This scope belongs to the Qr phase's composition. The back-press coroutine runs here, so
    // onBackToNamePhase is called only after onAbandonSetup returns.
    val scope = rememberCoroutineScope()

    // Abandon the setup before navigating back to the name phase.
    BackHandler(
        onBack = {
            scope.launch {
                onAbandonSetup(setupToken)
                onBackToNamePhase()
            }
        },
    )

    // Poll at a fixed interval, keyed on `setupToken`, until the desktop reports Ready (hand off
    // the credential) or InvalidOrExpired (show the "QR expired" message). Transient failures and
    // WaitingForScan/InProgress keep polling.
    LaunchedEffect(setupToken) {
        // The first poll runs immediately, and later polls wait POLL_INTERVAL_MILLIS after each
        // response. Leaving the composition cancels the effect at its next suspension point.
        while (true) {
            when (val result = onPollStatus(setupToken)) {
                is SetupStatusResult.Ready -> {
                    // The credential goes to the caller once, and polling stops.
                    onSetupReady(result.tabletCredential)
                    return@LaunchedEffect
                }
                SetupStatusResult.InvalidOrExpired -> {
                    expired.value = true
                    // Polling ends for this token. The effect is not relaunched unless setupToken
                    // changes.
                    return@LaunchedEffect
                }
                SetupStatusResult.WaitingForScan,
                SetupStatusResult.InProgress,
                SetupStatusResult.Failure -> Unit
            }
            // A slow poll call adds to the 3-second gap, so polls are at least 3 seconds apart,
            // not exactly 3.
            delay(POLL_INTERVAL_MILLIS)
        }
    }

    CalmScaffold(title, true, modifier) {
        // Title + body grouped tight.
        Text(
            title,
            color = Color.White,
            fontSize = TITLE_FONT_SIZE,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(TITLE_BODY_SPACING))
        Text(
            stringResource(R.string.setup_qr_body),
            modifier = Modifier.width(BODY_MAX_WIDTH),
            color = MUTED_TEXT_COLOR,
            fontSize = BODY_FONT_SIZE,
            textAlign = TextAlign.Center,
        )

        // QR block grouped apart from body/link.
        Spacer(Modifier.height(BODY_ACTION_SPACING))

        // The code is drawn on a white card.
        QrCode(
            content = botCreationLink,
            modifier = Modifier
                .size(QR_SIZE)
                .background(Color.White),
        )

        // Visible, tappable fallback for the same link encoded above.
        Spacer(Modifier.height(TITLE_BODY_SPACING))
        // This shows the same link as the QR code and opens it through the platform URI handler
        // when tapped.
        Text(
            text = botCreationLink,
            modifier = Modifier
                .width(BODY_MAX_WIDTH)
                .testTag("setup_bot_creation_link")
                .clickable { uriHandler.openUri(botCreationLink) },
            color = Color.White,
            fontSize = BODY_FONT_SIZE,
            textDecoration = TextDecoration.Underline,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(ACTION_STATUS_SPACING))

        // Only the status line changes on expiry. The QR code and link stay on screen.
        if (expired.value) {
            Text(
                stringResource(R.string.setup_qr_expired),
                color = BrandColor.Orange,
                textAlign = TextAlign.Center,
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(SPINNER_SIZE),
                    color = MUTED_TEXT_COLOR,
                    strokeWidth = SPINNER_STROKE_WIDTH,
                )
                Spacer(Modifier.width(SPINNER_TEXT_GAP))
                Text(
                    text = stringResource(R.string.setup_qr_waiting),
                    color = MUTED_TEXT_COLOR,
                )
            }
        }
    }
}

@Composable
private fun QrCode(content: String, modifier: Modifier = Modifier) {
    // The matrix is rebuilt only when the content changes, not on every recomposition or draw.
    val matrix = remember(content) {
        QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_MATRIX_SIZE, QR_MATRIX_SIZE)
    }
    Canvas(modifier = modifier) {
        // Each matrix bit becomes one cell sized to fit the canvas. For a 320 px canvas and a
        // 240-bit matrix, cells are 320 / 240 ≈ 1.33 px wide.
        val cellWidth = size.width / matrix.width
        val cellHeight = size.height / matrix.height
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                // Only set bits are drawn in black. Unset bits show the white background applied
                // by the caller's modifier.
                if (matrix.get(x, y)) {
                    drawRect(
                        Color.Black,
                        topLeft = Offset(x * cellWidth, y * cellHeight),
                        size = Size(cellWidth, cellHeight),
                    )
                }
            }
        }
    }
}

/**
 * The exact length that enables Continue in the Invite phase. It is also passed to
 * PairingCodeInput.
 */
private const val INVITE_CODE_LENGTH = 8

/**
 * QR_SIZE is the on-screen size. QR_MATRIX_SIZE is the bit resolution requested from the encoder,
 * and QrCode scales the matrix to fit the screen size.
 */
private val QR_SIZE = 160.dp
private const val QR_MATRIX_SIZE = 240

/**
 * Size, gap and stroke width of the waiting spinner in the Qr phase's status row.
 */
private val SPINNER_SIZE = 16.dp
private val SPINNER_TEXT_GAP = 8.dp
private val SPINNER_STROKE_WIDTH = 2.dp

/**
 * The wait between status polls in QrPhase, in milliseconds.
 */
private const val POLL_INTERVAL_MILLIS = 3_000L
