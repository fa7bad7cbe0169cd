/*
 * Passes a channel socket event unchanged to the client's _channelEvents through a suspending emit
 * call.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitChannelSocketEvent(event: ChannelSocketEvent) =
    _channelEvents.emit(event)
