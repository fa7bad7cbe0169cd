/*
 * Draws a two-segment toggle: a rounded, bordered track holding two equal-width segments, with the
 * selected one filled and its text bold. Only one flag drives both segments, so exactly one of
 * them is highlighted at any time. Nothing is stored here: taps are only passed on, and the
 * highlight moves only when the caller passes a new isLoginSelected. Each segment carries a test
 * tag so UI tests can find it.
 */
package ru.lorrolia.app.feature.auth.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Login / register switch at the top of the auth card. The selected mode is owned by the caller:
 * each screen passes its own mode and navigates away when the other segment is tapped.
 */
@Composable
fun AuthModeSegmentedControl(
    isLoginSelected: Boolean,
    onLoginClick: () -> Unit,
    onRegisterClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(16.dp)
    // Clip comes before background and border so both follow the 16 dp corners, and the 4 dp
    // padding comes last, so the segments sit inset inside the 46 dp track.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(shape)
            .background(LorroliaColors.Surface)
            .border(1.dp, LorroliaColors.Border, shape)
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AuthModeSegment(
            text = "Вход",
            selected = isLoginSelected,
            onClick = onLoginClick,
            testTag = "auth_mode_login",
        )
        // Register is selected as the negation of login, which is what keeps exactly one segment
        // highlighted.
        AuthModeSegment(
            text = "Регистрация",
            selected = !isLoginSelected,
            onClick = onRegisterClick,
            testTag = "auth_mode_register",
        )
    }
}

@Composable
private fun RowScope.AuthModeSegment(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String,
) {
    // The segment's 12 dp corners sit inside the track's 16 dp corners with the 4 dp inset between
    // them.
    val shape = RoundedCornerShape(12.dp)
    // weight(1f) on both segments splits the row in half, and clipping before clickable keeps the
    // touch ripple inside the rounded shape.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clip(shape)
            .background(if (selected) LorroliaColors.SurfaceElevated else Color.Transparent)
            .clickable(onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // Selected text is primary and semibold; the other segment's text is secondary and normal
        // weight.
        Text(
            text = text,
            color = if (selected) LorroliaColors.TextPrimary else LorroliaColors.TextSecondary,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
