/*
 * Carries one page of group chat history decoded by kotlinx.serialization, with every field
 * defaulted when its key is absent.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/**
 * A missing messages key decodes as an empty list, and every other missing field stays null.
 */
@Serializable
data class GroupChatHistoryResponseDto(
    val chatId: String? = null,
    val topicId: String? = null,
    val messages: List<GroupChatMessageDto> = emptyList(),
    val hasMore: Boolean? = null,
    val pageSize: Int? = null,
    val preview: Boolean? = null,
    val error: String? = null,
    val code: String? = null,
)
