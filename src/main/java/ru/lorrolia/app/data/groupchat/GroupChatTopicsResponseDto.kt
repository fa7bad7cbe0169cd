/*
 * Serializable topics response body in which every field has a default, so absent keys decode as
 * null or an empty topic list.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatTopicsResponseDto(
    val chatId: String? = null,
    val topics: List<GroupChatTopicDto> = emptyList(),
    val error: String? = null,
    val code: String? = null
)
