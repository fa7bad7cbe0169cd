/*
 * Carries a member's access flags and role for a group chat as a serializable data object; every
 * field defaults to null, so keys missing from the input decode as null.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/**
 * memberRole stays a raw string, not checked against any set of roles.
 */
@Serializable
data class GroupChatAccessDto(
    val canReadMessages: Boolean? = null,
    val canSendMessages: Boolean? = null,
    val canSendMedia: Boolean? = null,
    val canSendVoice: Boolean? = null,
    val canSendReactions: Boolean? = null,
    val canSendLinks: Boolean? = null,
    val isMember: Boolean? = null,
    val isMuted: Boolean? = null,
    val isBanned: Boolean? = null,
    val isOwner: Boolean? = null,
    val memberRole: String? = null,
    val canManageTopics: Boolean? = null,
    val rolePermissions: GroupChatRolePermissionsDto? = null,
)
