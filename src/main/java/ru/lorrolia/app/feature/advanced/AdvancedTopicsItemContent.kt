/*
 * Renders one topic row of a lazy list, sending taps to the voice or text handler by topic kind
 * and menu taps to the shared menu state.
 */
package ru.lorrolia.app.feature.advanced

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import coil3.ImageLoader
import ru.lorrolia.app.data.groupchat.GroupChatTopicUi

class AdvancedTopicsItemContent(
    private val items: List<Any?>,
    private val imageLoader: ImageLoader,
    private val onVoiceTopicTap: (GroupChatTopicUi) -> Unit,
    private val onOpenTextTopic: (GroupChatTopicUi) -> Unit,
    private val state: AdvancedTopicsUiState,
    private val topicMenuState: MutableState<GroupChatTopicUi?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every entry in items must be a GroupChatTopicUi, or this cast throws.
        val topic = items[index] as GroupChatTopicUi
        val resolvedImageLoader = imageLoader
        val onClick: () -> Unit = { if (topic.isVoice) onVoiceTopicTap(topic) else onOpenTextTopic(topic) }
        // State must be Ready, or this cast throws; when canCreateTopic is false the row gets null
        // instead of a callback storing this topic in topicMenuState.
        val onMenuClick: (() -> Unit)? = if ((state as AdvancedTopicsUiState.Ready).canCreateTopic) ({ topicMenuState.value = topic }) else null
        AdvancedTopicRow(
            topic,
            resolvedImageLoader,
            onClick,
            onMenuClick,
        )
    }
}
