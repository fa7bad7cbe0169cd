/*
 * Holds one voice room event as an id and text, plus a nullable at value.
 */
package ru.lorrolia.app.data.realtime

data class VoiceRoomEvent(
    val id: String,
    val text: String,
    val at: String?,
)
