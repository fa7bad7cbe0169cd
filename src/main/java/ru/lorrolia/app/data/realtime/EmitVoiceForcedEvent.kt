/*
 * Passes a voice forced event unchanged to the client's _voiceForced through a suspending emit
 * call.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitVoiceForcedEvent(event: VoiceForcedEvent) =
    _voiceForced.emit(event)
