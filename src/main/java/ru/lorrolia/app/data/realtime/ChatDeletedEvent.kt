package ru.lorrolia.app.data.realtime

/** Сервер удалил личное сообщение; приходит только его id. */
data class ChatDeletedEvent(val messageId: String)
