/*
 * Holds one group chat message as display-ready values: sender details, creation time in three
 * forms, content, optional reply and receipt data, and reactions.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.feature.messages.MessageReactionUi

/**
 * Only the last three fields have defaults (no reactions, no own reaction, not edited), so callers
 * may omit just those.
 */
data class GroupChatMessageUiModel(
    val id: String,
    val chatId: String,
    val direction: GroupMessageDirection,
    val createdAtIso: String?,
    val createdAtMillis: Long?,
    val timeText: String,
    val senderId: String,
    val senderLabel: String,
    val senderAvatarKey: String?,
    val senderIsPremium: Boolean,
    val content: GroupMessageContent,
    val reply: GroupReplyUi?,
    val receipt: GroupReceiptState?,
    val readCount: Int?,
    val expectedReaders: Int?,
    val deliveredAt: String?,
    val isSystem: Boolean,
    val reactions: List<MessageReactionUi> = emptyList(),
    val myReaction: String? = null,
    val edited: Boolean = false,
)
