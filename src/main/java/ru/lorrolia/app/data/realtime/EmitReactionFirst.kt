/*
 * Forwards a reaction event into the client's internal reaction stream.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitReactionFirst(event: MessageReactionEvent) {
    _reactions.emit(event)
}
