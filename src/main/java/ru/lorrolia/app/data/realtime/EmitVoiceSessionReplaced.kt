/*
 * Forwards a voice-session-replaced event into the client's matching internal stream.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitVoiceSessionReplaced(event: VoiceSessionReplacedEvent) {
    _voiceSessionReplaced.emit(event)
}
