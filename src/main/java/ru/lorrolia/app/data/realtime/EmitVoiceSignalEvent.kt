/*
 * Passes a voice signal event unchanged to _voiceSignals, the same target emitVoiceSignalEvent2
 * and emitVoiceSignalEvent3 use.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitVoiceSignalEvent(event: VoiceSignalEvent) =
    _voiceSignals.emit(event)
