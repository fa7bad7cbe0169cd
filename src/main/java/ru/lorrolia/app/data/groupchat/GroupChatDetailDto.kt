/*
 * Serializable holder for one group chat's details; every field has a default, so JSON lacking any
 * key still decodes, leaving null or an empty list.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/**
 * Unlike the nullable scalars, the admin and moderator id lists default to empty, never null.
 */
@Serializable
data class GroupChatDetailDto(
    val id: String? = null,
    val ownerId: String? = null,
    val title: String? = null,
    val slug: String? = null,
    val inviteToken: String? = null,
    val avatarStorageKey: String? = null,
    val isAdvanced: Boolean? = null,
    val accessType: String? = null,
    val description: String? = null,
    val createdAt: String? = null,
    val settings: GroupChatSettingsDto? = null,
    val adminIds: List<String> = emptyList(),
    val moderatorIds: List<String> = emptyList(),
)
