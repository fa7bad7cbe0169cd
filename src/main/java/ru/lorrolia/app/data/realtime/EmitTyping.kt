/*
 * Forwards a chat typing event unchanged onto the client's _typing stream.
 */
package ru.lorrolia.app.data.realtime

suspend fun emitTyping(client: LorroliaRealtimeClient, typing: ChatTypingEvent) {
    client._typing.emit(typing)
}
