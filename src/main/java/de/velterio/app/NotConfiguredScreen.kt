/*
 * Shows the app's unconfigured screen: a landing page with two choices, first-time setup and
 * entering a pairing code, and each choice opens only after a caregiver answers an addition
 * question. NotConfiguredScreen keeps two pieces of remembered state. One is the current page,
 * switched by a when over NotConfiguredState. The other is a pending SetupDestination that shows
 * ParentalGateDialog and becomes the page only once the gate is passed. All network work is done
 * by the suspend lambdas passed in; their defaults report failure. CalmScaffold, PillButton and
 * PairingCodeInput give each page the same layout and controls.
 */
package de.velterio.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.velterio.app.sync.SetupStartResult
import de.velterio.app.sync.SetupStatusResult
import java.util.Locale
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * Index at which PairingCodeInput puts its single wider gap; with the default length of 8, the
 * cells show as two groups of four.
 */
private const val PAIRING_CODE_GROUP_SIZE = 4

/**
 * The submit button stays disabled until the code has exactly this many characters, and
 * PairingCodeInput never lets input grow past it.
 */
private const val PAIRING_CODE_LENGTH = 8

internal val CONTENT_PADDING = 32.dp

internal val TITLE_BODY_SPACING = 16.dp

internal val BODY_ACTION_SPACING = 24.dp

internal val ACTION_STATUS_SPACING = 16.dp

internal val TITLE_FONT_SIZE = 26.sp

internal val BODY_FONT_SIZE = 16.sp

internal val BODY_MAX_WIDTH = 320.dp

internal val MOON_SIZE = 22.dp

internal val MOON_PADDING = 24.dp

private val ENVELOPE_SIZE = 96.dp

private val CODE_BOX_SIZE_WIDTH = 36.dp

private val CODE_BOX_SIZE_HEIGHT = 48.dp

private val CODE_BOX_GAP = 8.dp

private val CODE_GROUP_GAP = 16.dp

/**
 * Also used for the border of the parental gate's answer field, so both input styles match.
 */
internal val CODE_BOX_BORDER_COLOR = Color(0xFF565A72)

internal val MUTED_TEXT_COLOR = Color(0xFFA9ACC2)

/**
 * A choice made on the landing page that is waiting for the parental gate. It is kept apart from
 * the page state, so the landing page stays underneath while the dialog is open.
 */
private enum class SetupDestination {
    CodeEntry,
    FirstTimeSetup,
}

/** A simple addition question a caregiver answers before setup continues. */
data class ParentalGateChallenge(val firstAddend: Int, val secondAddend: Int) {
    /**
     * Worked out on each read rather than stored; the dialog compares the typed number with it.
     */
    val answer: Int get() = firstAddend + secondAddend
}

/** Creates a new parental gate challenge with small random addends. */
internal fun createParentalGateChallenge(): ParentalGateChallenge {
    // The upper bound is exclusive, so first is 3 to 7.
    val first = Random.nextInt(3, 8)
    // Second is 2 to 6, so answers range from 5 (3+2) to 13 (7+6) and never need more than the two
    // digits the answer field allows.
    val second = Random.nextInt(2, 7)
    return ParentalGateChallenge(firstAddend = first, secondAddend = second)
}

/**
 * Screen shown while the app is not configured. It offers first-time setup or
 * entering a pairing code, each behind a parental gate.
 */
@Composable
fun NotConfiguredScreen(
    modifier: Modifier = Modifier,
    onSubmitCode: suspend (String) -> PairingOutcome = { PairingOutcome.NetworkFailure },
    onStartSetup: suspend (String, String) -> SetupStartResult = { _, _ -> SetupStartResult.Failure },
    onAbandonSetup: suspend (String) -> Unit = {},
    onPollSetupStatus: suspend (String) -> SetupStatusResult = { SetupStatusResult.Failure },
    onSetupReady: suspend (String) -> Unit = {},
    createParentalChallenge: () -> ParentalGateChallenge = ::createParentalGateChallenge,
) {
    // Which page is shown. It only changes when a page's own back action runs or when onGranted
    // runs, so no gated page opens without the gate.
    var state by remember { mutableStateOf<NotConfiguredState>(NotConfiguredState.Landing) }
    // Non-null exactly while the gate dialog is open; clearing it, by dismiss or success, removes
    // the dialog.
    var destination by remember { mutableStateOf<SetupDestination?>(null) }
    when (state) {
        // The landing callbacks set only destination, never state, so the gate is always in the
        // way.
        NotConfiguredState.Landing -> LandingContent(
            modifier = modifier,
            onNavigateToSetup = { destination = SetupDestination.FirstTimeSetup },
            onNavigateToCodeEntry = { destination = SetupDestination.CodeEntry },
        )
        // Back from either gated page sets state to Landing and leaves destination unchanged.
        NotConfiguredState.CodeEntry -> CodeEntryContent(
            modifier = modifier,
            onNavigateBack = { state = NotConfiguredState.Landing },
            onSubmitCode = onSubmitCode,
        )
        NotConfiguredState.FirstTimeSetup -> FirstTimeSetupScreen(
            modifier = modifier,
            onBack = { state = NotConfiguredState.Landing },
            onStartSetup = onStartSetup,
            onAbandonSetup = onAbandonSetup,
            onPollStatus = onPollSetupStatus,
            onSetupReady = onSetupReady,
        )
    }
    // selected is captured when the dialog is built, so onGranted opens the page the user chose
    // even though it then sets destination to null.
    destination?.let { selected ->
        ParentalGateDialog(
            createChallenge = createParentalChallenge,
            onDismiss = { destination = null },
            onGranted = {
                state = when (selected) {
                    // The when has no else branch, so adding a SetupDestination value will fail to
                    // compile until it is mapped to a page here.
                    SetupDestination.CodeEntry -> NotConfiguredState.CodeEntry
                    SetupDestination.FirstTimeSetup -> NotConfiguredState.FirstTimeSetup
                }
                destination = null
            },
        )
    }
}

/**
 * Asks a random addition question and calls onGranted only for the right whole-number answer;
 * cancel or tapping outside calls onDismiss. Because NotConfiguredScreen drops this dialog from
 * composition when it closes, opening it again starts with a fresh challenge, empty input and no
 * error.
 */
@Composable
private fun ParentalGateDialog(
    createChallenge: () -> ParentalGateChallenge,
    onDismiss: () -> Unit,
    onGranted: () -> Unit,
) {
    // Remembered, so recomposition keeps the same question; the only other time it changes is
    // after a wrong answer.
    var challenge by remember { mutableStateOf(createChallenge()) }
    var input by remember { mutableStateOf("") }
    // Stays true after the first miss, so the error line remains until the dialog closes.
    var incorrect by remember { mutableStateOf(false) }
    val title = stringResource(R.string.parental_gate_title)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val parsed = input.toIntOrNull()
                    if (parsed == null || parsed != challenge.answer) {
                        // A wrong answer brings a new question, so the right answer can't be found
                        // by trying numbers against the same sum. For example, answering 9 to 4 +
                        // 6 shows a new question, clears the field and shows the error.
                        challenge = createChallenge()
                        input = ""
                        incorrect = true
                    } else {
                        // The dialog leaves input and state alone here; the caller clears
                        // destination, and that closes it.
                        onGranted()
                    }
                },
                enabled = input.isNotEmpty(),
            ) { Text(stringResource(R.string.parental_gate_continue), fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.parental_gate_cancel), fontWeight = FontWeight.Bold)
            }
        },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.parental_gate_body))
                Spacer(Modifier.height(TITLE_BODY_SPACING))
                Text(
                    text = stringResource(
                        R.string.parental_gate_question,
                        challenge.firstAddend,
                        challenge.secondAddend,
                    ),
                    color = Color.White,
                    fontSize = TITLE_FONT_SIZE,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.testTag("parental_gate_question"),
                )
                Spacer(Modifier.height(TITLE_BODY_SPACING))
                // Typed text keeps only digits and is cut to two characters, so "1a23" becomes
                // "12". Together with the enabled check on the confirm button, toIntOrNull
                // therefore sees a number of one or two digits.
                BasicTextField(
                    value = input,
                    onValueChange = { raw -> input = raw.filter { it.isDigit() }.take(2) },
                    singleLine = true,
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center,
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    cursorBrush = SolidColor(Color.White),
                    modifier = Modifier.width(96.dp)
                        .border(
                            width = 1.dp,
                            color = CODE_BOX_BORDER_COLOR,
                            shape = RoundedCornerShape(12.dp),
                        )
                        .padding(vertical = 14.dp)
                        .testTag("parental_gate_answer")
                        .semantics { contentDescription = title },
                )
                // The error line is added only after a miss, so the dialog grows by one line the
                // first time the answer is wrong.
                if (incorrect) {
                    Spacer(Modifier.height(ACTION_STATUS_SPACING))
                    Text(
                        text = stringResource(R.string.parental_gate_incorrect),
                        color = BrandColor.Orange,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        },
        containerColor = BrandColor.Ink,
        titleContentColor = Color.White,
        textContentColor = MUTED_TEXT_COLOR,
    )
}

/**
 * The first page: envelope art, title, body text, a main button to start setup and a text button
 * for users who already have a code. Both buttons only report the choice upward.
 */
@Composable
private fun LandingContent(
    modifier: Modifier = Modifier,
    onNavigateToSetup: () -> Unit,
    onNavigateToCodeEntry: () -> Unit,
) {
    val title = stringResource(R.string.not_configured_title)
    // The title also serves as the scaffold's accessibility description. The moon appears only on
    // this page.
    CalmScaffold(title, showMoon = true, modifier = modifier) {
        Image(
            painter = painterResource(R.drawable.ic_envelope_on_color),
            contentDescription = null,
            modifier = Modifier.size(ENVELOPE_SIZE),
        )
        Spacer(Modifier.height(TITLE_BODY_SPACING))
        Text(
            text = title,
            color = Color.White,
            fontSize = TITLE_FONT_SIZE,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(TITLE_BODY_SPACING))
        Text(
            text = stringResource(R.string.not_configured_body),
            color = MUTED_TEXT_COLOR,
            fontSize = BODY_FONT_SIZE,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(BODY_MAX_WIDTH),
        )
        Spacer(Modifier.height(BODY_ACTION_SPACING))
        PillButton(
            text = stringResource(R.string.setup_start_button),
            loading = false,
            enabled = true,
            onClick = onNavigateToSetup,
        )
        Spacer(Modifier.height(ACTION_STATUS_SPACING))
        TextButton(onClick = onNavigateToCodeEntry) {
            Text(
                text = stringResource(R.string.pairing_code_have_code),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Takes a pairing code, sends it through onSubmitCode and shows an orange message for an invalid
 * code or a network failure. The typed code is cleared only after success, so after a failure the
 * user can fix it and send it again.
 */
@Composable
private fun CodeEntryContent(
    modifier: Modifier = Modifier,
    onNavigateBack: () -> Unit,
    onSubmitCode: suspend (String) -> PairingOutcome,
) {
    var code by remember { mutableStateOf("") }
    // Locks the input field and the button while a request is running, so one code can't be sent
    // twice at the same time.
    var submitting by remember { mutableStateOf(false) }
    // Null means no message. It is reset on each submit so an old error vanishes while the new
    // request runs.
    var outcome by remember { mutableStateOf<PairingOutcome?>(null) }
    // Tied to this composable, so a request still running is cancelled if the page leaves
    // composition, for example when the user goes back.
    val scope = rememberCoroutineScope()
    val title = stringResource(R.string.pairing_code_entry_title)
    // Makes the system back gesture return to the landing page instead of going past it.
    BackHandler(onBack = onNavigateBack)
    CalmScaffold(title, showMoon = false, modifier = modifier) {
        Text(
            text = title,
            color = Color.White,
            fontSize = TITLE_FONT_SIZE,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(TITLE_BODY_SPACING))
        Text(
            text = stringResource(R.string.pairing_code_entry_body),
            color = MUTED_TEXT_COLOR,
            fontSize = BODY_FONT_SIZE,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(BODY_MAX_WIDTH),
        )
        Spacer(Modifier.height(BODY_ACTION_SPACING))
        PairingCodeInput(
            code = code,
            onCodeChange = { code = it },
            enabled = !submitting,
            contentDescription = title,
        )
        Spacer(Modifier.height(BODY_ACTION_SPACING))
        // Enabled only when no request is running and the code is exactly PAIRING_CODE_LENGTH
        // characters. A 7-character code keeps it disabled.
        PillButton(
            text = stringResource(R.string.pairing_code_submit),
            loading = submitting,
            enabled = !submitting && code.length == PAIRING_CODE_LENGTH,
            onClick = {
                submitting = true
                outcome = null
                scope.launch {
                    // Runs in the coroutine after the suspend call returns, so submitting stays
                    // true for the whole request.
                    outcome = onSubmitCode(code)
                    submitting = false
                    // Only success clears the field. Any follow-up step after pairing is left to
                    // whatever the caller does inside onSubmitCode.
                    if (outcome == PairingOutcome.Success) {
                        code = ""
                    }
                }
            },
        )
        // Success and null show nothing here, since the page has no success message of its own.
        when (outcome) {
            PairingOutcome.InvalidOrExpired -> {
                Spacer(Modifier.height(ACTION_STATUS_SPACING))
                Text(
                    text = stringResource(R.string.pairing_code_invalid),
                    color = BrandColor.Orange,
                    textAlign = TextAlign.Center,
                )
            }
            PairingOutcome.NetworkFailure -> {
                Spacer(Modifier.height(ACTION_STATUS_SPACING))
                Text(
                    text = stringResource(R.string.pairing_code_network_error),
                    color = BrandColor.Orange,
                    textAlign = TextAlign.Center,
                )
            }
            PairingOutcome.Success, null -> Unit
        }
    }
}

/**
 * The shared calm layout of the pairing flow: the ink canvas, an optional
 * decorative crescent moon, and a centered content column.
 */
@Composable
internal fun CalmScaffold(
    contentDescription: String,
    showMoon: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Fills the screen with the ink color, so content never sits on a bare background. The
    // description set here labels the whole page for accessibility while the children keep their
    // own nodes.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BrandColor.Ink)
            .semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
    ) {
        // Drawn before the Column, so the content column is laid over the moon where they overlap.
        if (showMoon) {
            CrescentMoon(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(MOON_PADDING)
                    .size(MOON_SIZE),
            )
        }
        // Centers content both ways inside the padding; callers add Spacers between items
        // themselves.
        Column(
            modifier = Modifier.fillMaxSize().padding(CONTENT_PADDING),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

/** The shared white pill button; [loading] swaps its label for a spinner. */
@Composable
internal fun PillButton(
    text: String,
    loading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Disabled buttons fade their background to 60% opacity but keep ink-colored text, so a
    // disabled label is still readable.
    Button(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = BrandColor.Ink,
            disabledContainerColor = Color.White.copy(alpha = 0.6f),
            disabledContentColor = BrandColor.Ink,
        ),
    ) {
        // Only the content changes; whether the button can be clicked depends on enabled alone, so
        // callers must disable it themselves while loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.height(20.dp),
                color = BrandColor.Ink,
            )
        } else {
            Text(text = text)
        }
    }
}

/**
 * Code cells drawn as decoration, with an invisible [BasicTextField] laid over
 * them that takes the actual input. Input is uppercased, filtered to letters and
 * digits and capped at [length]; a gap is inserted before the cell at [groupSize].
 */
@Composable
internal fun PairingCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    enabled: Boolean,
    contentDescription: String,
    length: Int = PAIRING_CODE_LENGTH,
    groupSize: Int = PAIRING_CODE_GROUP_SIZE,
    testTag: String = "pairing_code_input",
) {
    BoxWithConstraints {
        Box(contentAlignment = Alignment.Center) {
            Row(horizontalArrangement = Arrangement.spacedBy(CODE_BOX_GAP)) {
                // Always draws length cells, whatever the code length, so empty cells show how
                // many characters are still needed.
                repeat(length) { index ->
                    if (index == groupSize) {
                        Spacer(Modifier.width(CODE_GROUP_GAP))
                    }
                    // getOrNull gives null for indexes past the typed text, so with "AB12" cells 4
                    // to 7 are empty.
                    CodeDigitBox(character = code.getOrNull(index))
                }
            }
            // Invisible field over the cells that receives the typed input.
            BasicTextField(
                value = code,
                onValueChange = { raw ->
                    onCodeChange(
                        raw.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(length),
                    )
                },
                enabled = enabled,
                singleLine = true,
                textStyle = TextStyle(color = Color.Transparent, fontSize = 20.sp),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Done,
                ),
                cursorBrush = SolidColor(Color.Transparent),
                modifier = Modifier
                    .matchParentSize()
                    .testTag(testTag)
                    .semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
            )
        }
    }
}

/** A single code cell showing [character], or nothing when it is empty. */
@Composable
private fun CodeDigitBox(character: Char?) {
    // A fixed-size bordered cell; the text inside is centered and the cell keeps the same size
    // whether it holds a character or not.
    Box(
        modifier = Modifier
            .size(width = CODE_BOX_SIZE_WIDTH, height = CODE_BOX_SIZE_HEIGHT)
            .border(1.dp, CODE_BOX_BORDER_COLOR, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = character?.toString().orEmpty(),
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Decorative crescent drawn as a moon disc with an ink-colored offset disc over it. */
@Composable
private fun CrescentMoon(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Half the smaller side, so the moon fits even if the canvas is not square. With MOON_SIZE
        // of 22dp the radius is 11dp.
        val radius = size.minDimension / 2f
        drawCircle(color = Color(0xFF6B6F85), radius = radius, center = center)
        // A same-size ink disc moved right by 0.55 times the radius and up by 0.25 times, about
        // 6.05dp and 2.75dp at 11dp, hides the moon's upper right and leaves a crescent. It only
        // works because the color matches the CalmScaffold background.
        drawCircle(
            color = BrandColor.Ink,
            radius = radius,
            center = Offset(x = center.x + radius * 0.55f, y = center.y - radius * 0.25f),
        )
    }
}
