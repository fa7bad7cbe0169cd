/*
 * Forwards a received group chat event unchanged onto the client's _groupMessages.
 */
package ru.lorrolia.app.data.realtime

suspend fun emitGroupMessage(client: LorroliaRealtimeClient, event: GroupChatReceiveEvent) {
    client._groupMessages.emit(event)
}
