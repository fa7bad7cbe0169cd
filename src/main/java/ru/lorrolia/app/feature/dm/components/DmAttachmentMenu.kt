/*
 * Shows a popup menu of four attachment choices for direct messages, composed only while expanded
 * is true. DmAttachmentMenu anchors a focusable Popup to the bottom-left of its parent and fills
 * it with MenuRow entries, each of which passes one fixed DmAttachmentKind to onSelect. Back
 * presses and outside clicks go through onDismiss, but choosing an item does not call onDismiss,
 * so the caller has to set expanded to false itself.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.feature.dm.DmAttachmentKind

@Composable
fun DmAttachmentMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onSelect: (DmAttachmentKind) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early drops the Popup from composition entirely, so the caller's expanded flag
    // alone decides whether the menu exists.
    if (!expanded) return

    // The popup is focusable so that it receives the back press; dismissOnBackPress then routes it
    // to onDismiss.
    Popup(
        alignment = Alignment.BottomStart,
        // Поднимаем меню на 8 px над нижней кромкой якоря.
        offset = IntOffset(x = 0, y = -8),
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    ) {
        // The caller's modifier comes first, then width is held between 180 and 220 dp; clip
        // precedes background so the slightly translucent fill follows the 14 dp corners, and the
        // border reuses the same shape.
        Column(
            modifier = modifier
                .widthIn(min = 180.dp, max = 220.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(LorroliaColors.SurfaceElevated.copy(alpha = 0.96f))
                .border(1.dp, LorroliaColors.Border, RoundedCornerShape(14.dp))
                .padding(vertical = 6.dp)
                .testTag("dm_attachment_menu"),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // Rows appear top to bottom in the order they are declared here.
            MenuRow(
                picture = R.drawable.attach_photo,
                label = "Фото",
                testTag = "dm_attach_photo",
                onClick = { onSelect(DmAttachmentKind.Photo) },
            )
            MenuRow(
                picture = R.drawable.attach_video,
                label = "Видео",
                testTag = "dm_attach_video",
                onClick = { onSelect(DmAttachmentKind.Video) },
            )
            MenuRow(
                picture = R.drawable.attach_file,
                label = "Документы",
                testTag = "dm_attach_document",
                onClick = { onSelect(DmAttachmentKind.Document) },
            )
            MenuRow(
                picture = R.drawable.attach_music,
                label = "Музыка",
                testTag = "dm_attach_music",
                onClick = { onSelect(DmAttachmentKind.Music) },
            )
        }
    }
}

/**
 * Rows are at least 48 dp tall, and clickable comes before padding, so the touch target includes
 * the padded area.
 */
@Composable
private fun MenuRow(
    @DrawableRes picture: Int,
    label: String,
    testTag: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no content description because the label beside it already names the row.
        Image(
            painter = painterResource(picture),
            contentDescription = null,
            modifier = Modifier.size(26.dp),
        )
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = LorroliaColors.TextPrimary,
        )
    }
}
