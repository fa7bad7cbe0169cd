/*
 * Serializable response whose topic, error and code each default to null when missing.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatCreateTopicResponseDto(
    val topic: GroupChatTopicDto? = null,
    val error: String? = null,
    val code: String? = null,
)
