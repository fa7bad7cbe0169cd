/*
 * Represents each outcome of loading group chat history as a sealed set, so an exhaustive when
 * must handle success and every failure case.
 */
package ru.lorrolia.app.data.groupchat

import ru.lorrolia.app.feature.groupchat.GroupChatMessageUiModel

sealed interface GroupChatHistoryResult {
    /**
     * Holds both mapped UI messages and raw DTOs; resolvedTopicId may be omitted and then stays
     * null.
     */
    data class Ok(
        val messages: List<GroupChatMessageUiModel>,
        val rawMessages: List<GroupChatMessageDto>,
        val hasMore: Boolean,
        val oldestMessageId: String?,
        val previewOnly: Boolean,
        val resolvedTopicId: String? = null,
    ) : GroupChatHistoryResult

    data object Unauthorized : GroupChatHistoryResult

    data object Forbidden : GroupChatHistoryResult

    data object NotFound : GroupChatHistoryResult

    data object NetworkError : GroupChatHistoryResult

    data object InvalidResponse : GroupChatHistoryResult

    /**
     * This is the only failure case that carries its own text.
     */
    data class Rejected(val message: String) : GroupChatHistoryResult
}
