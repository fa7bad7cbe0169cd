/*
 * Serializable voice metadata; duration in milliseconds and waveform are both optional and default
 * to null.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatVoiceMetaDto(
    val durationMs: Long? = null,
    val waveform: List<Float>? = null,
)
