/*
 * Forwards a group chat event unchanged onto the client's _groupUpdated stream.
 */
package ru.lorrolia.app.data.realtime

suspend fun emitGroupUpdated(client: LorroliaRealtimeClient, event: GroupChatReceiveEvent) {
    client._groupUpdated.emit(event)
}
