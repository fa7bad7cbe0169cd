/*
 * Shows a labelled, rounded field with the current account level; tapping it opens a dropdown
 * listing every AccountLevel entry, and picking one closes the menu and reports the choice through
 * onSelected. The caller owns the selected value, while the open or closed state of the menu stays
 * local to this composable. Test tags for the field and its menu items are derived from the
 * testTag argument.
 */
package ru.lorrolia.app.feature.auth.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.feature.auth.AccountLevel
import ru.lorrolia.app.feature.auth.displayNameRes

/**
 * The displayed level changes only when the caller passes a new selected value, so onSelected must
 * update that state for a pick to show up; enabled only gates opening the menu.
 */
@Composable
fun AccountLevelSelector(
    selected: AccountLevel,
    onSelected: (AccountLevel) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    testTag: String = "auth_level_selector",
) {
    // The row click is the only way to open the menu; dismissal and item clicks are the only ways
    // to close it.
    var expanded by remember { mutableStateOf(false) }
    // One shape is shared by clip and border so that the outline follows the same rounded corners
    // as the clipped background.
    val shape = RoundedCornerShape(16.dp)

    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.auth_level_label),
            color = LorroliaColors.TextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        // The Box anchors the DropdownMenu to the field's position so the menu opens just below
        // it.
        Box(modifier = Modifier.fillMaxWidth()) {
            // Clip comes before background so the fill is rounded, and clickable comes before
            // padding so the full 54dp row, padding included, responds to taps.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .clip(shape)
                        .background(LorroliaColors.Surface)
                        .border(1.dp, LorroliaColors.Border, shape)
                        .clickable(enabled = enabled) { expanded = true }
                        .padding(horizontal = 16.dp)
                        .testTag(testTag),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the level name take all the width left over, which keeps the
                // arrow pinned to the end of the row.
                Text(
                    text = stringResource(selected.displayNameRes()),
                    modifier = Modifier.weight(1f),
                    color = LorroliaColors.TextPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The arrow is decorative because the row's text already names the current level.
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = LorroliaColors.TextSecondary,
                )
            }

            // An outside tap or back press calls onDismissRequest, which closes the menu without
            // changing the selection.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.background(LorroliaColors.SurfaceElevated),
            ) {
                AccountLevel.entries.forEach { entry ->
                    // Item tags follow the selector's screen prefix
                    val itemTag =
                        when (entry) {
                            // Only a testTag beginning with "registration" switches the prefix:
                            // "registration_level_selector" yields "registration_level1", while
                            // the default "auth_level_selector" or any other tag yields
                            // "auth_level1".
                            AccountLevel.Level1 ->
                                if (testTag.startsWith("registration")) {
                                    "registration_level1"
                                } else {
                                    "auth_level1"
                                }
                            AccountLevel.Level2 ->
                                if (testTag.startsWith("registration")) {
                                    "registration_level2"
                                } else {
                                    "auth_level2"
                                }
                        }
                    // Clicking an item closes the menu before the choice is handed to the caller.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = stringResource(entry.displayNameRes()),
                                color = LorroliaColors.TextPrimary,
                            )
                        },
                        onClick = {
                            expanded = false
                            onSelected(entry)
                        },
                        modifier = Modifier.testTag(itemTag),
                    )
                }
            }
        }
    }
}
