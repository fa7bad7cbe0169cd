/*
 * Serializable group chat detail reply holding chat data, role, access, mute state, staff id
 * lists, permissions and member count, plus error and code fields.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/**
 * All properties have defaults, so keys absent from the payload decode to null or empty lists
 * instead of failing.
 */
@Serializable
data class GroupChatDetailResponseDto(
    val chat: GroupChatDetailDto? = null,
    val role: String? = null,
    val access: GroupChatAccessDto? = null,
    val isMuted: Boolean? = null,
    val adminIds: List<String> = emptyList(),
    val moderatorIds: List<String> = emptyList(),
    val rolePermissions: GroupChatRolePermissionsDto? = null,
    val preview: Boolean? = null,
    val memberCount: Int? = null,
    val error: String? = null,
    val code: String? = null,
)
