/*
 * Holds one voice room event as serializable data.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept payloads that omit any field.
 */
@Serializable data class VoiceRoomEventDto(
    val id: String? = null,
    val text: String? = null,
    val at: String? = null,
)
