/*
 * Serializable data holder whose fields all default to null, so callers set only the values a
 * request needs.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/**
 * Whether null defaults are written out depends on the Json instance's encodeDefaults and
 * explicitNulls settings.
 */
@Serializable
data class GroupChatSendBodyDto(
    val text: String? = null,
    val uploadIds: List<String>? = null,
    val uploadIdsCsv: String? = null,
    val mediaLayout: String? = null,
    val mediaSpoiler: Boolean? = null,
    val replyToGcMessageId: String? = null,
    val topicId: String? = null,
)
