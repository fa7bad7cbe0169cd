/*
 * Tags a voice room event with the chat and topic it concerns.
 */
package ru.lorrolia.app.data.realtime

data class VoiceRoomEventMessage(
    val chatId: String,
    val topicId: String,
    val event: VoiceRoomEvent,
)
