/*
 * Wraps the chat id, topic id and permissions in one VoicePermissionsEvent, then emits it to
 * _voicePermissions.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitVoicePermissionsEvent(chatId: String, topicId: String, perms: VoiceRoomPermissions) =
    _voicePermissions.emit(VoicePermissionsEvent(chatId, topicId, perms))
