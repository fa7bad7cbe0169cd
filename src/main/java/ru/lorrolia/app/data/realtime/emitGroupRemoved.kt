/*
 * Emits the given GroupChatRemovedEvent on _groupRemoved unchanged; it uses a separate channel
 * from deletion events.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitGroupRemoved(event: GroupChatRemovedEvent) {
    _groupRemoved.emit(event)
}
