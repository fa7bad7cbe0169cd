/*
 * Bundles the chat id, topic id and room event into a VoiceRoomEventMessage, then emits it to
 * _voiceRoomEvents.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitVoiceRoomEventMessage(chatId: String, topicId: String, event: VoiceRoomEvent) =
    _voiceRoomEvents.emit(VoiceRoomEventMessage(chatId, topicId, event))
