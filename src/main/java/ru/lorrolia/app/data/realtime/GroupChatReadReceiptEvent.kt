package ru.lorrolia.app.data.realtime

/** Peer отметил сообщения прочитанными. */
data class GroupChatReadReceiptEvent(
    val chatId: String,
    val readerId: String?,
    val messageIds: List<String>,
)
