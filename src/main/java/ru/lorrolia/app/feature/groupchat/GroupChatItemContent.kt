/*
 * Renders one row of the group chat lazy list by index. A date separator row becomes a
 * DmDateSeparator, and a message row becomes a GroupChatMessageBubble. For a message row, the
 * screen state is read as Ready to get the highlight id, the voice playback and the previous row,
 * which decides whether the sender header is compact. The callbacks passed in are wired into the
 * bubble: image opens are wrapped into a plaintext viewer state, action requests are stored into
 * the shared actionsMessage state, and reaction toggles are bound to this row's message.
 */
package ru.lorrolia.app.feature.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import coil3.ImageLoader
import ru.lorrolia.app.feature.dm.DmImageViewerSource
import ru.lorrolia.app.feature.dm.DmImageViewerState
import ru.lorrolia.app.feature.dm.components.DmDateSeparator
import ru.lorrolia.app.feature.groupchat.components.GroupChatMessageBubble

private class GroupChatItemContent(
    private val items: List<GroupChatListItem>,
    private val state: GroupChatUiState,
    private val imageLoader: ImageLoader,
    private val onVoiceBubblePlayPause: (String?, Long?) -> Unit,
    private val onVoiceBubbleSeek: (String?, Float) -> Unit,
    private val onOpenImage: (DmImageViewerState) -> Unit,
    private val onJumpToReply: (GroupChatMessageUiModel) -> Unit,
    private val onToggleReaction: (GroupChatMessageUiModel, String) -> Unit,
    private val actionsMessage: MutableState<GroupChatMessageUiModel?>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws IndexOutOfBoundsException when index lies outside items.
        val item = items[index]
        when (item) {
            is GroupChatListItem.DateSeparator -> {
                DmDateSeparator(item.label)
            }
            is GroupChatListItem.Message -> {
                // Message rows require state to be Ready, and any other state throws
                // ClassCastException here.
                val ready = state as GroupChatUiState.Ready
                // The previous row is looked up in ready.items at index - 1. At index 0, or when
                // that row is a date separator, prevMsg is null, so compactHeader is false and the
                // full header shows.
                val prevMsg = (ready.items.getOrNull(index - 1) as? GroupChatListItem.Message)
                    ?.message
                // Consecutive non-system messages from the same sender share one header.
                val compactHeader =
                    prevMsg != null &&
                        !item.message.isSystem &&
                        !prevMsg.isSystem &&
                        prevMsg.senderId == item.message.senderId
                // The highlight flag is true only for the message whose id equals jumpHighlightId.
                GroupChatMessageBubble(
                    item.message,
                    imageLoader,
                    compactHeader,
                    ready.jumpHighlightId == item.message.id,
                    ready.voicePlayback,
                    onVoiceBubblePlayPause,
                    onVoiceBubbleSeek,
                    { messageId: String, storageKey: String ->
                        onOpenImage(
                            DmImageViewerState(
                                messageId,
                                "pt:$storageKey",
                                DmImageViewerSource.Plaintext(storageKey),
                            ),
                        )
                    },
                    onJumpToReply,
                    { message: GroupChatMessageUiModel -> actionsMessage.value = message },
                    { emoji: String -> onToggleReaction(item.message, emoji) },
                )
            }
        }
    }
}
