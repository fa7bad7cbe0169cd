/*
 * Immutable record of a message's reactions as a JSON string, with a nullable chat and a nullable
 * own reaction.
 */
package ru.lorrolia.app.data.realtime

data class MessageReactionEvent(
    val messageId: String,
    val chatId: String?,
    val reactionsJson: String,
    val myReaction: String?,
    val hasMyReaction: Boolean,
)
