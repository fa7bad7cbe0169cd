package ru.lorrolia.app.data.dialogs

import kotlinx.serialization.Serializable

/**
 * DTO группового чата.
 *
 * Обязателен только `id`; остальные поля могут отсутствовать
 * и тогда равны `null`.
 */
@Serializable
data class GroupChatDto(
    val id: String,
    val ownerId: String? = null,
    val title: String? = null,
    val slug: String? = null,
    val inviteToken: String? = null,
    val avatarStorageKey: String? = null,
    val isAdvanced: Boolean? = null,
    val accessType: String? = null,
    val description: String? = null,
    val createdAt: String? = null,
    val lastActivityAt: String? = null,
    val lastActivityPreview: String? = null,
    val unreadCount: Int? = null,
)
