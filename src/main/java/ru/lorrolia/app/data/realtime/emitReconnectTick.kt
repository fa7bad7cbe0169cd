/*
 * Emits Unit on _reconnectTicks, a bare signal carrying no data, so collectors only learn that a
 * reconnect happened.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitReconnectTick() {
    _reconnectTicks.emit(Unit)
}
