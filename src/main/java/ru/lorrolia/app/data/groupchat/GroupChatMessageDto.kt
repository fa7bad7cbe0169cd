/*
 * Describes one group chat message as a kotlinx.serialization data class, carrying text, reply and
 * forward data, media, poll, reactions, read counts and sender profile fields in one flat record.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so a JSON object that omits any key still decodes: omitted scalars
 * become null and an omitted mediaItems becomes an empty list. The poll and reactions properties
 * stay as raw JsonElement trees for the caller to interpret.
 */
@Serializable
data class GroupChatMessageDto(
    val id: String? = null,
    val chatId: String? = null,
    val topicId: String? = null,
    val senderId: String? = null,
    val text: String? = null,
    val createdAt: String? = null,
    val deliveredAt: String? = null,
    val isSystem: Boolean? = null,
    val systemKind: String? = null,
    val moderationAction: String? = null,
    val replyToGcMessageId: String? = null,
    val replyToMessageId: String? = null,
    val replySnapshot: GroupChatReplySnapshotDto? = null,
    val forwardPost: GroupChatForwardPostDto? = null,
    val mediaStorageKey: String? = null,
    val mediaKind: String? = null,
    val mediaMime: String? = null,
    val mediaName: String? = null,
    val mediaSize: Long? = null,
    val mediaLayout: String? = null,
    val mediaSpoiler: Boolean? = null,
    val mediaItems: List<GroupChatMediaItemDto> = emptyList(),
    val poll: JsonElement? = null,
    val reactions: JsonElement? = null,
    val myReaction: String? = null,
    val groupMemberCount: Int? = null,
    val expectedReaders: Int? = null,
    val readCount: Int? = null,
    val senderDisplayName: String? = null,
    val senderNickname: String? = null,
    val senderAvatarKey: String? = null,
    val senderLevel: String? = null,
    val senderIsPremium: Boolean? = null,
    val updatedAt: String? = null,
)
