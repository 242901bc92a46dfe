/*
 * Holds three shared composable lambdas with a RowScope receiver, each rendering one localized
 * string as button or link content: continue, cancel, and a muted have-bot link.
 */
package de.velterio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsNotConfiguredScreen {
    val continueButtonLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.parental_gate_continue))
        }
    val cancelButtonLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.parental_gate_cancel))
        }
    /**
     * Only this label sets its own colour; the other two take the colour their surrounding content
     * provides.
     */
    val haveBotLinkLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.setup_have_bot_link), color = MUTED_TEXT_COLOR)
        }
}
