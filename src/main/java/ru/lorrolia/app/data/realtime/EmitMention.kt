/*
 * Forwards a mention event unchanged onto the client's _mentions stream.
 */
package ru.lorrolia.app.data.realtime

suspend fun emitMention(client: LorroliaRealtimeClient, event: MentionEvent) {
    client._mentions.emit(event)
}
