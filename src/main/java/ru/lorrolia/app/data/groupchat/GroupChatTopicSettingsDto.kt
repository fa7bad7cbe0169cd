/*
 * Holds optional topic settings; voiceUserLimit stays null when absent.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatTopicSettingsDto(
    val voiceUserLimit: Int? = null,
)
