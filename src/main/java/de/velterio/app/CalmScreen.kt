/*
 * Draws the idle screen: a full-size dark Ink background with the envelope drawable centred on it.
 * The caller's modifier is extended, not replaced, so outer layout and padding still apply. Screen
 * readers get one description from the Box, read from a string resource.
 */
package de.velterio.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
internal fun CalmScreen(modifier: Modifier) {
    // Read here because stringResource is composable and cannot be called inside the semantics
    // lambda.
    val description = stringResource(R.string.idle_description)
    Box(
        modifier = modifier.fillMaxSize()
            .background(BrandColor.Ink)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // A null description keeps the image silent, so the Box's description is not read twice.
        Image(
            painter = painterResource(R.drawable.ic_envelope_on_color),
            contentDescription = null,
            modifier = Modifier.size(CHILD_ENVELOPE_SIZE),
        )
    }
}
