/*
 * Holds one group chat topic as decoded from or encoded to serialized data, nesting its last
 * message, voice participant previews and settings as their own serializable types.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/**
 * Every field but voiceParticipantsPreview is nullable and defaults to null, so a payload missing
 * any key still decodes; an absent preview list becomes empty instead.
 */
@Serializable
data class GroupChatTopicDto(
    val id: String? = null,
    val chatId: String? = null,
    val title: String? = null,
    val slug: String? = null,
    val sortOrder: Int? = null,
    val isPinned: Boolean? = null,
    val isArchived: Boolean? = null,
    val isDefault: Boolean? = null,
    val iconEmoji: String? = null,
    val topicType: String? = null,
    val writeMode: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val unreadCount: Int? = null,
    val messageCount: Int? = null,
    val lastMessage: GroupChatTopicLastMessageDto? = null,
    val voiceMemberCount: Int? = null,
    val participantCount: Int? = null,
    val voiceParticipantsPreview: List<GroupChatTopicVoiceParticipantDto> = emptyList(),
    val settings: GroupChatTopicSettingsDto? = null,
)
