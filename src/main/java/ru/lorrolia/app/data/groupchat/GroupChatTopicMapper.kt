/*
 * Turns a raw topic DTO into the display model and tidies loose server values along the way. The
 * type becomes "voice" or "chat", a blank title or write mode gets a default, counts are floored
 * at zero, and blank strings become null. All type checks go through normalizeTopicType, so a
 * missing or unknown type is treated as a text topic.
 */
package ru.lorrolia.app.data.groupchat

object GroupChatTopicMapper {
    /**
     * Trims and lowercases before matching, so " Voice " gives "voice", while null, blank or
     * anything else, such as "forum", gives "chat".
     */
    fun normalizeTopicType(raw: String?): String = when (raw?.trim()?.lowercase().orEmpty()) {
        "voice" -> "voice"
        else -> "chat"
    }

    fun isVoiceTopic(raw: String?): Boolean = normalizeTopicType(raw) == "voice"

    fun isTextTopic(raw: String?): Boolean = normalizeTopicType(raw) == "chat"

    fun mapTopic(dto: GroupChatTopicDto): GroupChatTopicUi? {
        val topicId = GroupChatMapper.normalizeId(dto.id)
        // A topic whose id normalises to empty is dropped by returning null.
        if (topicId.isEmpty()) return null
        val topicType = normalizeTopicType(dto.topicType)
        // voiceMemberCount uses participantCount only when voiceMemberCount is null; for example
        // null and 5 give 5, and -2 gives 0.
        return GroupChatTopicUi(
            id = topicId,
            chatId = GroupChatMapper.normalizeId(dto.chatId),
            title = dto.title?.trim().orEmpty().ifEmpty { "Тема" },
            topicType = topicType,
            writeMode = dto.writeMode?.trim()?.lowercase().orEmpty().ifEmpty { "all" },
            isPinned = dto.isPinned == true,
            isArchived = dto.isArchived == true,
            isDefault = dto.isDefault == true,
            iconEmoji = dto.iconEmoji?.trim().orEmpty().takeIf { it.isNotEmpty() },
            unreadCount = dto.unreadCount?.coerceAtLeast(0) ?: 0,
            messageCount = dto.messageCount?.coerceAtLeast(0) ?: 0,
            lastPreview = dto.lastMessage?.text?.trim().orEmpty().takeIf { it.isNotEmpty() },
            voiceMemberCount = (dto.voiceMemberCount ?: dto.participantCount)?.coerceAtLeast(0) ?: 0,
            sortOrder = dto.sortOrder ?: 0,
            voiceUserLimit = (dto.settings?.voiceUserLimit ?: 0).coerceAtLeast(0),
            voiceMembers = dto.voiceParticipantsPreview.mapNotNull { part ->
                val uid = part.userId?.trim().orEmpty()
                // Voice participants whose user id is blank are left out of the preview.
                if (uid.isEmpty()) return@mapNotNull null
                // The avatar key prefers profileAvatarKey and falls back to avatarKey.
                GroupChatTopicVoiceMemberUi(
                    userId = uid,
                    avatarKey = part.profileAvatarKey ?: part.avatarKey,
                )
            },
        )
    }
}
