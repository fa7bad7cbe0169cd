/*
 * Builds the rows of the group chat's lazy list from a ready UI state. A spinner row appears while
 * an older page is loading, and an error row with a retry button appears when that load failed.
 * The message and date-separator rows follow in state order. Each row only forwards user actions
 * to caller-supplied callbacks, tagging them with the message id or separator key. The one write
 * it makes itself is into the shared optionsPanelTriggerId state.
 */
package ru.lorrolia.app.feature.groupchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import ru.lorrolia.app.core.design.LorroliaColors

/** Content of the chat lazy column: older-page loader, older-page error with retry, then the list items. */
private fun LazyListScope.buildChatList(
    state: GroupChatUiState.Ready,
    onOlderRetry: () -> Unit,
    imageLoader: ImageLoader,
    onDateSeparatorStartScroll: (String, Int) -> Unit,
    onToggleReaction: (String, String) -> Unit,
    onOpenEmojiPickerForNewReaction: (String) -> Unit,
    onLinkPreviewClick: (String) -> Unit,
    onOpenEmojiPickerForReaction: (String, String) -> Unit,
    optionsPanelTriggerId: MutableState<String?>,
) {
    // The spinner and error checks are independent, so both rows can show at once. The spinner is
    // then placed above the error.
    if (state.olderLoading) {
        // The fixed key keeps this row's identity stable across recompositions. Lazy list keys
        // must be unique across the whole list, so no message id or separator key may equal it.
        item(key = "loading_older") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp,
                    color = LorroliaColors.accent,
                )
            }
        }
    }
    if (state.olderError != null) {
        item(key = "older_error") {
            Column(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The null check above lets olderError pass here as a non-null String.
                Text(
                    text = state.olderError,
                    style = MaterialTheme.typography.bodySmall,
                    color = LorroliaColors.textSecondary,
                )
                // The retry only calls onOlderRetry and does not clear the error itself. The row
                // goes away only when a later state has olderError set to null.
                TextButton(
                    onClick = onOlderRetry,
                    modifier = Modifier.testTag("gc_chat_older_retry"),
                ) {
                    Text("Повторить", color = LorroliaColors.accent)
                }
            }
        }
    }
    // Keys come from the separator's key or the message id. A duplicate anywhere in items makes
    // Compose throw, so ids must be unique in the list.
    itemsIndexed(
        items = state.items,
        key = { _, item ->
            when (item) {
                is GroupChatListItem.DateSeparator -> item.key
                is GroupChatListItem.Message -> item.message.id
            }
        },
    ) { _, item ->
        when (item) {
            is GroupChatListItem.DateSeparator -> {
                // The stored raw label is turned into display text only at render time. The
                // separator key is bound into the scroll callback, so the caller learns which
                // separator began scrolling and at which y.
                GroupChatDateSeparator(
                    dateLabel = groupChatSeparatorDisplayFromRaw(item.label),
                    onStartScroll = { y ->
                        onDateSeparatorStartScroll(item.key, y)
                    },
                )
            }
            is GroupChatListItem.Message -> {
                val msg = item.message
                // Each lambda binds msg.id. A double tap sends the fixed heart emoji through the
                // same onToggleReaction path as tapping a reaction chip.
                GroupChatMessageRow(
                    message = msg,
                    imageLoader = imageLoader,
                    onDoubleTapHeart = {
                        onToggleReaction(msg.id, "❤️")
                    },
                    onOpenEmojiPickerForReaction = { emoji ->
                        onOpenEmojiPickerForReaction(
                            msg.id,
                            emoji,
                        )
                    },
                    onToggleReaction = { emoji ->
                        onToggleReaction(
                            msg.id,
                            emoji,
                        )
                    },
                    onOpenEmojiPickerForNewReaction = {
                        onOpenEmojiPickerForNewReaction(
                            msg.id,
                        )
                    },
                    onLinkPreviewClick = onLinkPreviewClick,
                    onOpenOptions = {
                        optionsPanelTriggerId.value = msg.id
                    },
                )
            }
        }
    }
}
