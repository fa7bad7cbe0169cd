package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/** Настройки группового чата. */
@Serializable
data class GroupChatSettingsDto(
    val blockLinks: Boolean? = null,
    val blockInvites: Boolean? = null,
    val showModerationEvents: Boolean? = null,
)
