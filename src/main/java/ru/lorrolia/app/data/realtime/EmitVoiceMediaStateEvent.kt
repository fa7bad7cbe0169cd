/*
 * Passes a voice media state event unchanged to _voiceMediaState through a suspending emit call.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitVoiceMediaStateEvent(event: VoiceMediaStateEvent) =
    _voiceMediaState.emit(event)
