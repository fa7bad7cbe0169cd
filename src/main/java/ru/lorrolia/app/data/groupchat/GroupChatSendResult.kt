package ru.lorrolia.app.data.groupchat

import ru.lorrolia.app.feature.groupchat.GroupChatMessageUiModel

/** Типизированный результат отправки сообщения в групповой чат. */
sealed interface GroupChatSendResult {
    /** Сообщение принято: UI-модель + исходный DTO. */
    data class Ok(val message: GroupChatMessageUiModel, val raw: GroupChatMessageDto) : GroupChatSendResult

    /** Сетевая ошибка — ничего не ушло. */
    data object NetworkError : GroupChatSendResult

    /** Пользователь не авторизован. */
    data object Unauthorized : GroupChatSendResult

    /** Писать запрещено; [code] и [permission] могут отсутствовать. */
    data class Forbidden(val code: String?, val permission: String?) : GroupChatSendResult

    /** Целевой топик не найден. */
    data object NotFound : GroupChatSendResult

    /** Сервер ответил и явно отверг сообщение. */
    data class Rejected(val message: String, val code: String? = null) : GroupChatSendResult

    /** Таймаут — неизвестно, дошло ли сообщение. Отличается от [NetworkError]. */
    data object TimeoutAmbiguous : GroupChatSendResult

    /** Тело ответа не удалось разобрать. */
    data object InvalidResponse : GroupChatSendResult
}
