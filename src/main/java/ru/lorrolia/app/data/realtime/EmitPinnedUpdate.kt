/*
 * Signals a pinned change by emitting Unit on _pinnedUpdates, with no payload.
 */
package ru.lorrolia.app.data.realtime

suspend fun emitPinnedUpdate(client: LorroliaRealtimeClient) {
    client._pinnedUpdates.emit(Unit)
}
