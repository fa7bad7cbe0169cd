package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/** Последнее сообщение топика. */
@Serializable
data class GroupChatTopicLastMessageDto(
    val id: String? = null,
    val text: String? = null,
    val senderId: String? = null,
    val createdAt: String? = null,
)
