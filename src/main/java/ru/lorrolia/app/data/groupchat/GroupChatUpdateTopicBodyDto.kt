/*
 * Serializable topic-update request body; all three fields default to null, so any subset can be
 * sent.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatUpdateTopicBodyDto(
    val title: String? = null,
    val iconEmoji: String? = null,
    val settings: GroupChatTopicSettingsDto? = null,
)
