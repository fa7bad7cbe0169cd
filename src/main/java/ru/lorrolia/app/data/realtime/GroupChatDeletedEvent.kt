package ru.lorrolia.app.data.realtime

/** Сервер удалил сообщение в чате. */
data class GroupChatDeletedEvent(
    val chatId: String,
    val topicId: String?,
    val messageId: String,
)
