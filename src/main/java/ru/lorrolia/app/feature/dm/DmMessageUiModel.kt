/*
 * Immutable snapshot of one direct message for display. It holds direction, time, edit and
 * delivery state, reply info, content and reactions, plus optional local-send fields.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.feature.messages.MessageReactionUi

/**
 * Parameters with defaults start as null, false or an empty list, so callers may omit them.
 */
data class DmMessageUiModel(
    val id: String,
    val direction: DmMessageDirection,
    val createdAtIso: String?,
    val createdAtMillis: Long?,
    val timeText: String,
    val edited: Boolean,
    val deliveryState: DmDeliveryState?,
    val reply: DmReplyUi?,
    val replyToMessageId: String? = null,
    val content: DmMessageContent,
    val senderId: String,
    val localTempId: String? = null,
    val sendFailureAmbiguous: Boolean = false,
    val sendErrorMessage: String? = null,
    val reactions: List<MessageReactionUi> = emptyList(),
    val myReaction: String? = null,
)
