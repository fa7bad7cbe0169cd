/*
 * Draws a full-width clickable row holding a back arrow and a back label, both in the secondary
 * text colour; a tap anywhere on the row calls onClick.
 */
package ru.lorrolia.app.feature.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * The caller's modifier is applied before fillMaxWidth and clickable, so padding passed in also
 * shrinks the tappable area.
 */
@Composable
internal fun AuthBackLink(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The auto-mirrored arrow flips to point the other way in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.auth_back),
            modifier = Modifier.size(20.dp),
            tint = LorroliaColors.TextSecondary,
        )
        // A 6 dp gap separates the icon from the label, and Arrangement.Start keeps both at the
        // row's leading edge.
        Spacer(Modifier.width(6.dp))
        Text(
            text = stringResource(R.string.auth_back),
            color = LorroliaColors.TextSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
