package ru.lorrolia.app.data.dialogs

import kotlinx.serialization.Serializable

/**
 * Channel DTO.
 */
@Serializable
data class ChannelDto(
    val id: String,
    val ownerId: String? = null,
    val title: String? = null,
    val slug: String? = null,
    val isPrivate: Boolean? = null,
    val avatarStorageKey: String? = null,
    val createdAt: String? = null,
    val lastActivityAt: String? = null,
    val lastActivityPreview: String? = null,
    val unreadCount: Int? = null,
    val membership: String? = null,
    val railPin: Int? = null,
    val subscriberCount: Int? = null,
    val accessType: String? = null,
)
