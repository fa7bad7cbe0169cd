package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/**
 * Ответ сервера на отправку сообщения в групповой чат; все поля необязательны.
 *
 * @param message подтверждённое сервером сообщение (для успеха)
 * @param code код ошибки; вместе с [retryAfterSec] описывает, когда можно повторить
 */
@Serializable
data class GroupChatSendResponseDto(
    val message: GroupChatMessageDto? = null,
    val topicId: String? = null,
    val error: String? = null,
    val code: String? = null,
    val permission: String? = null,
    val retryAfterSec: Int? = null,
)
