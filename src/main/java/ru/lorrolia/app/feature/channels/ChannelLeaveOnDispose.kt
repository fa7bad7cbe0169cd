/*
 * Compose disposal hook that tells the realtime client to leave this channel when the owning
 * effect is disposed.
 */
package ru.lorrolia.app.feature.channels

import androidx.compose.runtime.DisposableEffectResult
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

class ChannelLeaveOnDispose(
    private val realtime: LorroliaRealtimeClient,
    private val channelId: String,
) : DisposableEffectResult {
    override fun dispose() {
        realtime.emitChannelLeave(channelId)
    }
}
