/*
 * Holds one composable lambda, created once and shared, that lays out the activation prompt inside
 * a column: a bold, centred white title, a fixed gap, then a muted, centred body text held to a
 * set width.
 */
package de.velterio.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

internal object ComposableSingletonsChildScreen {
    /**
     * It has a ColumnScope receiver, so it can only be passed as a Column's content, and every
     * caller gets the same lambda instance.
     */
    val activationPromptLambda: @Composable ColumnScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.activation_prompt_title),
                color = Color.White,
                fontSize = TITLE_FONT_SIZE,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(TITLE_BODY_SPACING))
            // Modifier.width fixes the body at exactly BODY_MAX_WIDTH even when the text is
            // shorter, and the centred alignment applies within that width.
            Text(
                text = stringResource(R.string.activation_prompt_body),
                color = MUTED_TEXT_COLOR,
                fontSize = BODY_FONT_SIZE,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(BODY_MAX_WIDTH),
            )
        }
}
