/*
 * Immutable record of one mention, holding chat, nullable topic, message, sender name and preview
 * text.
 */
package ru.lorrolia.app.data.realtime

data class MentionEvent(
    val chatId: String,
    val topicId: String?,
    val messageId: String,
    val chatTitle: String,
    val fromName: String,
    val preview: String,
)
