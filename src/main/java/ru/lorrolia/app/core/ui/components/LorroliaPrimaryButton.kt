/*
 * Draws the app's main call-to-action button with fixed brand colours, a 54 dp height, rounded
 * corners and no shadow in any state, showing the given text in the theme's label style.
 */
package ru.lorrolia.app.core.ui.components

import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.core.design.LorroliaColors

@Composable
fun LorroliaPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Height is fixed at 54 dp, the 48 dp minimum width keeps a short label tappable, and the
    // Button role is added to semantics. When disabled, the container fades to 28% alpha and the
    // text to 45%.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .height(54.dp)
            .defaultMinSize(minWidth = 48.dp, minHeight = 54.dp)
            .semantics { role = Role.Button },
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = LorroliaColors.Primary,
            contentColor = LorroliaColors.OnPrimary,
            disabledContainerColor = LorroliaColors.Primary.copy(alpha = 0.28f),
            disabledContentColor = LorroliaColors.TextPrimary.copy(alpha = 0.45f),
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp,
            pressedElevation = 0.dp,
            disabledElevation = 0.dp,
        ),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}
