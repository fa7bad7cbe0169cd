/*
 * Second entry point that forwards a reaction event into the same stream.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitReactionSecond(event: MessageReactionEvent) {
    _reactions.emit(event)
}
