/*
 * Feeds the realtime connection-state flow into a ConnectionStateCollector bound to this epoch.
 */
package ru.lorrolia.app.feature.advanced.voice

internal suspend fun AdvancedVoiceSessionManager.collectConnectionState(epoch: Long) {
    realtime.connectionState.collect(ConnectionStateCollector(epoch, this))
}
