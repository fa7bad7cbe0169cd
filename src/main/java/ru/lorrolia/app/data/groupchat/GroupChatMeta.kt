/*
 * Holds a group chat's identity, display fields, role, and flags for membership, moderation and
 * sending permissions.
 */
package ru.lorrolia.app.data.groupchat

/**
 * memberCount is nullable, so a missing count is distinct from zero.
 */
data class GroupChatMeta(
    val id: String,
    val title: String,
    val avatarKey: String?,
    val isAdvanced: Boolean,
    val role: String?,
    val isOwner: Boolean,
    val canManageTopics: Boolean,
    val isMuted: Boolean,
    val isBanned: Boolean,
    val isMember: Boolean,
    val canSendMessages: Boolean,
    val canSendMedia: Boolean,
    val canSendVoice: Boolean,
    val memberCount: Int?,
)
