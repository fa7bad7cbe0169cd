/*
 * Forwards a voice-kicked event into the client's internal voice-kicked stream.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitVoiceKicked(event: VoiceKickedEvent) {
    _voiceKicked.emit(event)
}
