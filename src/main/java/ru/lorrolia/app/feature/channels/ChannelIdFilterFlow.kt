/*
 * Wraps a socket event flow so that each collection receives only events for one channel id, plus
 * events with no channel id.
 */
package ru.lorrolia.app.feature.channels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.data.realtime.ChannelSocketEvent

class ChannelIdFilterFlow(
    private val upstream: Flow<ChannelSocketEvent>,
    private val channelId: String,
) : Flow<ChannelSocketEvent> {
    override suspend fun collect(collector: FlowCollector<ChannelSocketEvent>) {
        upstream.collect(ChannelIdFilterCollector(collector, channelId))
    }
}
