/*
 * Forwards a voice-channel-updated event into the client's internal voice-update stream.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitVoiceUpdated(event: VoiceChannelUpdatedEvent) {
    _voiceUpdated.emit(event)
}
