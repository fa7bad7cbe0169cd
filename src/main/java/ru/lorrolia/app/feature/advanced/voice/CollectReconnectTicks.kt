/*
 * Suspends while collecting realtime reconnect ticks, handing each to a ReconnectTicksCollector
 * bound to this epoch and identity.
 */
package ru.lorrolia.app.feature.advanced.voice

internal suspend fun AdvancedVoiceSessionManager.collectReconnectTicks(
    epoch: Long,
    identity: VoiceSessionIdentity,
) {
    realtime.reconnectTicks.collect(ReconnectTicksCollector(epoch, this, identity))
}
