package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/**
 * Voice room permissions on the wire: read from the room state and sent when saving settings.
 * Every field defaults to null; readers fall back to "all" and showVoiceEvents to true.
 */
@Serializable
data class VoiceRoomPermissionsDto(
    val whoCanSpeak: String? = null,
    val whoCanPtt: String? = null,
    val whoCanCamera: String? = null,
    val whoCanScreenShare: String? = null,
    val showVoiceEvents: Boolean? = null,
)
