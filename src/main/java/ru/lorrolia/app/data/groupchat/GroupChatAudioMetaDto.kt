/*
 * Audio attachment metadata for kotlinx.serialization, where each field defaults to null when the
 * key is absent.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

@Serializable
data class GroupChatAudioMetaDto(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val description: String? = null,
    val durationMs: Long? = null,
    val coverKey: String? = null,
)
