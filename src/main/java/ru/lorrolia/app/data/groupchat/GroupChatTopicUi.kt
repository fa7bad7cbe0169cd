/*
 * Holds a topic ready for display, as filled in by the mapper. Its flags compare exact lowercase
 * strings, which match because the mapper trims and lowercases the type and write mode.
 */
package ru.lorrolia.app.data.groupchat

data class GroupChatTopicUi(
    val id: String,
    val chatId: String,
    val title: String,
    val topicType: String,
    val writeMode: String,
    val isPinned: Boolean,
    val isArchived: Boolean,
    val isDefault: Boolean,
    val iconEmoji: String?,
    val unreadCount: Int,
    val messageCount: Int,
    val lastPreview: String?,
    val voiceMemberCount: Int,
    val sortOrder: Int,
    val voiceUserLimit: Int = 0,
    val voiceMembers: List<GroupChatTopicVoiceMemberUi> = emptyList(),
) {
    val isVoice: Boolean get() = topicType == "voice"
    /**
     * Only the exact value "owner_only" counts as owner-only writing; any other write mode,
     * including the default "all", does not.
     */
    val isOwnerOnlyWrite: Boolean get() = writeMode == "owner_only"
}
