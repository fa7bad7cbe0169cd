package ru.lorrolia.app.data.realtime

import ru.lorrolia.app.data.groupchat.GroupChatMessageDto

/**
 * A new or updated group chat message; topicId is null outside topics.
 */
data class GroupChatReceiveEvent(
    val chatId: String,
    val topicId: String?,
    val message: GroupChatMessageDto,
)
