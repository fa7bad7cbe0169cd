/*
 * Wraps a deleted chat's id in ChatDeletedEvent and emits it on the client's _deleted stream.
 */
package ru.lorrolia.app.data.realtime

suspend fun emitChatDeleted(client: LorroliaRealtimeClient, id: String) {
    client._deleted.emit(ChatDeletedEvent(id))
}
