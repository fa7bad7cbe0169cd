/*
 * Shows a modal bottom sheet that explains two account levels: a header with an info icon and
 * title, one block per level, a bordered note and a full-width button. All text comes from string
 * resources and all colors from LorroliaColors. AccountLevelsSheet builds the layout and calls the
 * private LevelInfoBlock once per level, passing that level's name, body, hint and dot color. The
 * caller decides when the sheet is shown: a dismiss request and the button both invoke the same
 * onDismiss callback, and the sheet keeps no state beyond its sheet and scroll state.
 */
package ru.lorrolia.app.feature.auth.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.ui.components.LorroliaPrimaryButton

/**
 * The button only calls onDismiss and never hides the sheet through sheetState, so closing from
 * the button depends on the caller no longer composing this sheet once onDismiss runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountLevelsSheet(onDismiss: () -> Unit) {
    // With skipPartiallyExpanded set to true, the sheet opens straight to full expansion and has
    // no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The testTag lets UI tests find the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = LorroliaColors.SurfaceElevated,
        contentColor = LorroliaColors.TextPrimary,
        modifier = Modifier.testTag("auth_levels_info"),
    ) {
        // navigationBarsPadding keeps the button clear of the system navigation bar, and
        // verticalScroll lets the content scroll on short screens. Because both padding calls come
        // after verticalScroll, the 24dp margins belong to the scrolled content, so the bottom
        // margin appears only at the end of the scroll.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null contentDescription marks the icon as decorative, since the title next to
                // it already gives the meaning.
                Icon(
                    Icons.Filled.Info,
                    contentDescription = null,
                    tint = LorroliaColors.PrimaryBright,
                    modifier = Modifier.size(22.dp),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    stringResource(R.string.auth_levels_title),
                    style = MaterialTheme.typography.titleLarge,
                    color = LorroliaColors.TextPrimary,
                )
            }

            Spacer(Modifier.height(20.dp))
            LevelInfoBlock(
                name = stringResource(R.string.auth_level_1),
                body = stringResource(R.string.auth_levels_l1_body),
                hint = stringResource(R.string.auth_levels_l1_hint),
                dotColor = LorroliaColors.Level1Dot,
            )
            Spacer(Modifier.height(16.dp))
            LevelInfoBlock(
                name = stringResource(R.string.auth_level_2),
                body = stringResource(R.string.auth_levels_l2_body),
                hint = stringResource(R.string.auth_levels_l2_hint),
                dotColor = LorroliaColors.Level2Dot,
            )
            Spacer(Modifier.height(16.dp))
            // The clip, background and border all use the same 14dp rounded shape, so their
            // corners line up. The padding comes last, so it adds space inside the border rather
            // than outside it.
            Text(
                stringResource(R.string.auth_levels_note),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(LorroliaColors.Surface)
                        .border(1.dp, LorroliaColors.Border.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
                        .padding(14.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = LorroliaColors.TextSecondary,
            )
            Spacer(Modifier.height(20.dp))
            // The sheet's own dismiss request and this button share one callback, so any closing
            // logic only needs to live in onDismiss.
            LorroliaPrimaryButton(
                text = stringResource(R.string.auth_levels_got_it),
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Draws one level as a small colored dot on the left, with the name, body and hint stacked to its
 * right.
 */
@Composable
private fun LevelInfoBlock(
    name: String,
    body: String,
    hint: String,
    dotColor: Color,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The Row aligns its children to the top. The 6dp top padding, applied before size, pushes
        // the 10dp circle down so it sits beside the first line of the name rather than at the
        // very top.
        Box(
            Modifier
                .padding(top = 6.dp)
                .size(10.dp)
                .clip(CircleShape)
                .background(dotColor),
        )
        // weight(1f) gives the text column all the width left after the dot and the 12dp gap, so
        // long text wraps instead of widening the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(name, style = MaterialTheme.typography.titleMedium, color = LorroliaColors.TextPrimary)
            Spacer(Modifier.height(6.dp))
            Text(body, style = MaterialTheme.typography.bodyMedium, color = LorroliaColors.TextSecondary)
            Spacer(Modifier.height(6.dp))
            // The hint uses the smallest style, and the secondary color's alpha is set to 0.85, so
            // it reads as less important than the body.
            Text(
                hint,
                style = MaterialTheme.typography.bodySmall,
                color = LorroliaColors.TextSecondary.copy(alpha = 0.85f),
            )
        }
    }
}
