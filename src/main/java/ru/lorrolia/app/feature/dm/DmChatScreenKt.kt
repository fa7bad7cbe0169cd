/*
 * Emits the rows of a direct-message chat into a lazy list from the UI state and a prebuilt list
 * of chat items. Spinner and error rows for older pages come first in list order, then one row per
 * chat item. Every message callback is passed through unchanged to each bubble, and a long press
 * writes the pressed message into the shared selectedMessage state that the caller owns.
 */
package ru.lorrolia.app.feature.dm

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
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

// Chat list content: loading / error rows for older pages, then date separators and message bubbles.
private fun LazyListScope.buildChatList(
    state: DmChatUiState,
    chatItems: List<DmChatListItem>,
    onRetryOlder: () -> Unit,
    imageLoader: ImageLoader,
    onReply: (DmMessageUiModel) -> Unit,
    onDelete: (DmMessageUiModel) -> Unit,
    onForward: (DmMessageUiModel) -> Unit,
    onEdit: (DmMessageUiModel, String) -> Unit,
    onReactionTap: (String, String) -> Unit,
    onOpenFile: (String, String) -> Unit,
    onOpenImage: (String) -> Unit,
    selectedMessage: MutableState<DmMessageUiModel?>,
) {
  // The loading and error rows are checked separately, so both appear if loading is in progress
  // while an earlier error is still set.
  if (state.isLoadingOlder) item(key = "loading_older") {
    Box(modifier = Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
  }
  // A null error adds no row; any non-null text, even an empty string, adds the row.
  if (state.olderError != null) {
    item(key = "older_error") {
      Column(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(state.olderError, style = MaterialTheme.typography.bodySmall, color = LorroliaColors.textSecondary)
        // The retry button only calls onRetryOlder; clearing the error and starting the load is
        // left to whoever handles that callback.
        TextButton(onClick = onRetryOlder, modifier = Modifier.testTag("dm_chat_older_retry")) { Text("Retry") }
      }
    }
  }
  // Lazy list keys must be unique across all rows, so a separator key that equals a message id or
  // a fixed key above would be rejected; stable keys let rows keep their identity when older pages
  // are prepended.
  itemsIndexed(chatItems, key = { _, item -> when (item) { is DmChatListItem.DateSeparator -> item.key; is DmChatListItem.Message -> item.message.id } }) { _, item ->
    when (item) {
      is DmChatListItem.DateSeparator -> DmDateSeparator(item.label, Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("dm_chat_separator"))
      is DmChatListItem.Message -> DmMessageBubble(message = item.message, imageLoader = imageLoader, currentUserId = state.currentUserId, isReadByPeer = item.isReadByPeer, onReply = onReply, onDelete = onDelete, onForward = onForward, onEdit = onEdit, onReactionTap = onReactionTap, onOpenFile = onOpenFile, onOpenImage = onOpenImage, onLongPress = { selectedMessage.value = it })
    }
  }
}
