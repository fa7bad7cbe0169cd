/*
 * Renders one screen-share card for a lazy list row, taking the item from the shared list by
 * index. Tapping the card sends the share's userId through onSelect, or null when that card is
 * already the selected one. The caller owns the selection and passes it back as selectedUserId.
 * Both the border and the status line follow that selection, and the status line also shows
 * whether a track has arrived yet.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.lorrolia.app.core.design.LorroliaColors

@Composable
fun LazyItemScope.VoiceScreenShareItem(
    index: Int,
    items: List<VoiceScreenShareUi>,
    selectedUserId: String?,
    onSelect: (String?) -> Unit,
) {
    // index must lie within items, or the lookup throws.
    val item = items[index]
    val isFocused = item.userId == selectedUserId
    // The clip comes before background and border so that both follow the 12dp rounded corners. An
    // unfocused card keeps the same 1.5dp border but draws it transparent. The click toggles the
    // selection: a focused card clears it with null, and any other card selects its own userId.
    Row(
        modifier = Modifier
            .clip(shape = RoundedCornerShape(12.dp))
            .background(LorroliaColors.SurfaceElevated)
            .border(
                width = 1.5.dp,
                color = if (isFocused) LorroliaColors.PrimaryBright else Color.Transparent,
                shape = RoundedCornerShape(12.dp),
            )
            .clickable(
                enabled = true,
                onClickLabel = null,
                role = null,
                onClick = { onSelect(if (isFocused) null else item.userId) },
            )
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("voice_screen_card"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ScreenShare,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = LorroliaColors.PrimaryBright,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Column(
            modifier = Modifier.width(150.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.name,
                color = LorroliaColors.TextPrimary,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Focus takes priority over connection state, so a focused card reads as open even
            // while its track is still null. Otherwise a null track shows the connecting label,
            // and a present track invites watching.
            val state: String = when {
                isFocused -> "Открыта · скрыть"
                item.track == null -> "Подключение…"
                else -> "Смотреть"
            }
            Text(
                text = state,
                color = if (isFocused) LorroliaColors.TextSecondary else LorroliaColors.PrimaryBright,
                fontSize = 12.sp,
            )
            // The viewer count appears only when at least one viewer is listed, so an empty list
            // hides the line instead of showing zero.
            if (item.viewers.isNotEmpty()) {
                Text(
                    text = "Смотрят: ${item.viewers.size}",
                    modifier = Modifier.testTag("voice_screen_viewers"),
                    color = LorroliaColors.TextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
