/*
 * Draws one chat in the list as a horizontal row: the avatar, then a weighted column with a title
 * line and a preview line. The caller has already resolved `pinned`, `muted` and `marks`, so the
 * row only displays them and loads nothing. Tap and long press go straight to the callbacks. On
 * the preview line the mark badges come first, then either the unread badge or the pin icon, and a
 * non-zero unread count always hides the pin.
 */
package ru.lorrolia.app.feature.dialogs

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * One row of the dialogs list: avatar, title, preview, time, unread counter and the pin, mute and
 * mark indicators. A tap opens the chat, a long press opens the row actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DialogRow(
    item: DialogListItem,
    pinned: Boolean,
    muted: Boolean,
    marks: ChatMarks?,
    imageLoader: ImageLoader,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
) {
    // `combinedClickable` comes before `padding`, so the padded area also reacts to taps. The test
    // tag uses `stableKey`, which lets UI tests find a particular chat's row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onOpen, onLongClick = onLongPress)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("dialog_row_${item.stableKey}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LorroliaDialogAvatar(
            kind = item.kind,
            avatarKey = item.avatarKey,
            imageLoader = imageLoader,
            size = 56.dp,
            isPrivate = item.isPrivate,
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives this column all the width left after the 56dp avatar and the 12dp spacer,
        // so long text is ellipsized instead of pushing the row off screen.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes the free width in its line, so the mute icon and the time keep
                // their space at the end and a long title is cut with an ellipsis.
                Text(
                    text = item.title,
                    color = LorroliaColors.TextPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (muted) {
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        imageVector = Icons.Filled.NotificationsOff,
                        contentDescription = "Уведомления выключены",
                        tint = LorroliaColors.TextDisabled,
                        modifier = Modifier.size(14.dp),
                    )
                }
                // The time appears only when the formatter returns non-null. The spacer sits
                // inside `let`, so a row without a time leaves no gap.
                DialogTimestampFormatter.format(item.timestampIso)?.let { time ->
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = time,
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                    )
                }
            }
            // Padding on an empty Spacer works as a 2dp vertical gap between the title line and
            // the preview line.
            Spacer(Modifier.padding(top = 2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = item.subtitle,
                    color = LorroliaColors.TextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Null marks or empty marks show no badges. The mention badge "@" is drawn before
                // the reaction badge "♥", and both can appear at once.
                if (marks != null && !marks.isEmpty) {
                    if (marks.mentions > 0) DialogRowMark("@")
                    if (marks.reactions > 0) DialogRowMark("♥")
                }
                // A null unread count counts as 0, so no badge is drawn.
                val unread = item.unreadCount ?: 0
                if (unread > 0) {
                    Spacer(Modifier.width(6.dp))
                    // Minimum 22dp with an 11dp corner radius gives a circle for short counts, and
                    // wider text stretches it into a pill. A muted chat gets the dimmed colour
                    // instead of the primary one.
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minWidth = 22.dp, minHeight = 22.dp)
                            .background(
                                if (muted) LorroliaColors.TextDisabled else LorroliaColors.Primary,
                                RoundedCornerShape(11.dp),
                            )
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Counts above 99 are capped: 150 shows "99+", while 99 shows "99".
                        Text(
                            text = if (unread > 99) "99+" else unread.toString(),
                            color = LorroliaColors.OnPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                } else if (pinned) {
                    // The pin icon only appears when there is no unread badge, so a pinned chat
                    // with unread messages shows just the count.
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        imageVector = Icons.Filled.PushPin,
                        contentDescription = "Закреплён",
                        tint = LorroliaColors.TextSecondary,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
        }
    }
}

/**
 * Emits a spacer and a fixed 22dp circle (radius 11dp) into the caller's Row, holding one symbol
 * on the violet accent.
 */
@Composable
private fun DialogRowMark(symbol: String) {
    Spacer(Modifier.width(6.dp))
    Box(
        modifier = Modifier
            .size(22.dp)
            .background(LorroliaColors.AccentViolet, RoundedCornerShape(11.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = symbol,
            color = LorroliaColors.OnPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
