package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/**
 * One attachment of a group message. Every field defaults to null, so a payload that leaves any key
 * out still decodes; voice and audio carry the optional voice and music metadata.
 */
@Serializable
data class GroupChatMediaItemDto(
    val storageKey: String? = null,
    val kind: String? = null,
    val mime: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val voice: GroupChatVoiceMetaDto? = null,
    val audio: GroupChatAudioMetaDto? = null,
)
