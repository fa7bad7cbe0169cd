/*
 * Draws a secondary action as a Material 3 outlined button in the app's palette, with 16dp rounded
 * corners and a 1dp border, and passes the caller's text, click handler, modifier and enabled flag
 * through. When the button is disabled, its fill is the secondary color at half alpha and its
 * label uses the disabled text color.
 */
package ru.lorrolia.app.core.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Secondary action button: outlined, with a thin border.
 */
@Composable
public fun LorroliaSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The caller's modifier comes first, so a size the caller sets bounds the fixed 54dp height.
    // The 48dp minimum width applies only when nothing else limits the width. The semantics block
    // sets the Button role explicitly for accessibility services.
    OutlinedButton(
        onClick = onClick,
        modifier =
            modifier
                .height(54.dp)
                .defaultMinSize(minWidth = 48.dp, minHeight = 54.dp)
                .semantics { role = Role.Button },
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors =
            ButtonDefaults.outlinedButtonColors(
                containerColor = LorroliaColors.SecondaryButton,
                contentColor = LorroliaColors.TextPrimary,
                disabledContainerColor = LorroliaColors.SecondaryButton.copy(alpha = 0.5f),
                disabledContentColor = LorroliaColors.TextDisabled,
            ),
        border = BorderStroke(1.dp, LorroliaColors.SecondaryButtonBorder),
    ) {
        // The label uses MaterialTheme typography, not lorroliaTypography as the text field does, so
        // it follows whatever theme wraps the button.
        Text(text = text, style = MaterialTheme.typography.labelLarge)
    }
}
