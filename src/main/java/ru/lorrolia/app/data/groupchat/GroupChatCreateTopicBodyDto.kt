/*
 * Serializable body whose title is required; topicType defaults to "chat" and every other field
 * defaults to null.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatCreateTopicBodyDto(
    val title: String,
    val topicType: String = "chat",
    val slug: String? = null,
    val sortOrder: Int? = null,
    val isPinned: Boolean? = null,
    val iconEmoji: String? = null,
)
