/*
 * Matches emitVoiceSignalEvent exactly, passing the event unchanged to _voiceSignals through emit.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitVoiceSignalEvent2(event: VoiceSignalEvent) =
    _voiceSignals.emit(event)
