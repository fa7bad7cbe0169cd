/*
 * Forwards a voice signal event unchanged onto the client's _voiceSignals stream.
 */
package ru.lorrolia.app.data.realtime

suspend fun emitVoiceSignal(client: LorroliaRealtimeClient, event: VoiceSignalEvent) {
    client._voiceSignals.emit(event)
}
