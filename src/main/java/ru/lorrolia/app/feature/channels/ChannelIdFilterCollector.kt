package ru.lorrolia.app.feature.channels

import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.data.realtime.ChannelSocketEvent

/**
 * Wraps a collector so events tagged with another channel id never reach it.
 */
class ChannelIdFilterCollector(
    private val downstream: FlowCollector<ChannelSocketEvent>,
    private val channelId: String,
) : FlowCollector<ChannelSocketEvent> {
    // Passes on events for this channel and events without a channel id.
    override suspend fun emit(value: ChannelSocketEvent) {
        if (value.channelId == channelId || value.channelId == null) downstream.emit(value)
    }
}
