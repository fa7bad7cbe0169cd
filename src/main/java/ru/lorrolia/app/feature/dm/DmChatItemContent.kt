/*
 * Draws each row of the direct-message chat list, choosing a date separator, an unread marker or a
 * message bubble by the row's type. For message rows it decides from the row before whether the
 * bubble is compact. It also wraps the row's callbacks in small function objects held by remember,
 * so a recomposition with the same item and callbacks reuses them. Long press, double tap and tap
 * on a bubble go to those objects, and long press writes the message into the shared
 * actionsMessage state.
 */
package ru.lorrolia.app.feature.dm

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import ru.lorrolia.app.feature.dm.components.DmDateSeparator
import ru.lorrolia.app.feature.dm.components.DmMessageBubble

/**
 * The row content of the chat list, one call per index of [items].
 */
internal class DmChatItemContent(
    private val items: List<DmChatListItem>,
    private val listItems: List<DmChatListItem>,
    private val imageLoader: ImageLoader,
    private val state: DmChatUiState,
    private val onEnsureE2eeMedia: (String) -> Unit,
    private val onRetryE2eeMedia: (String) -> Unit,
    private val onOpenImage: (DmImageViewerState) -> Unit,
    private val onVoiceBubblePlayPause: (String, Long?) -> Unit,
    private val onVoiceBubbleSeek: (String, Float) -> Unit,
    private val onToggleReaction: (DmMessageUiModel, String) -> Unit,
    private val onRetryFailedMessage: (String) -> Unit,
    private val actionsMessage: MutableState<DmMessageUiModel?>,
) {
    /**
     * Renders one row: a date separator, the unread marker or a message bubble.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The when covers all three row kinds; an index outside items throws.
        when (val item = items[index]) {
            is DmChatListItem.DateSeparator ->
                DmDateSeparator(
                    label = item.label,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("dm_chat_separator"),
                )
            is DmChatListItem.UnreadSeparator -> DmUnreadSeparator(item.unreadCount)
            is DmChatListItem.Message -> {
                // The previous row is read from listItems, not items; at index 0 getOrNull yields
                // null, so that row is never compact.
                val previous = listItems.getOrNull(index - 1) as? DmChatListItem.Message
                // A message following one from the same sender in the same direction is drawn compact
                val compact = previous != null &&
                    previous.message.direction == item.message.direction &&
                    previous.message.senderId == item.message.senderId
                // The wrapper classes have no equals of their own, so remember keeps one instance
                // per item and callback set, and the bubble gets the same handler object until
                // those keys change.
                val reactionSelected = remember(onToggleReaction, item) { DmChatReactionSelected(onToggleReaction, item) }
                val openActions = remember(item) { DmChatOpenActions(item, actionsMessage) }
                val reactHeart = remember(onToggleReaction, item) { DmChatReactHeart(onToggleReaction, item) }
                val retryFailed = remember(item, onRetryFailedMessage) { DmChatRetryFailed(item, onRetryFailedMessage) }
                // Long press opens this message's actions, double tap toggles a fixed reaction,
                // and tap retries the message only when its delivery failed.
                DmMessageBubble(
                    message = item.message,
                    imageLoader = imageLoader,
                    compactTop = compact,
                    e2eeMediaStates = state.e2eeMediaStates,
                    accountScopedCacheKey = state.accountId,
                    onEnsureE2eeMedia = onEnsureE2eeMedia,
                    onRetryE2eeMedia = onRetryE2eeMedia,
                    onOpenImage = onOpenImage,
                    voicePlayback = state.voicePlayback,
                    onVoicePlayPause = onVoiceBubblePlayPause,
                    onVoiceSeek = onVoiceBubbleSeek,
                    onToggleReaction = reactionSelected,
                    modifier = Modifier.combinedClickable(
                        onLongClick = openActions,
                        onDoubleClick = reactHeart,
                        onClick = retryFailed,
                    ),
                )
            }
        }
    }
}
