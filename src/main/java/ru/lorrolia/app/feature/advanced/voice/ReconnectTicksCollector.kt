/*
 * Runs the manager's socket-reconnect handling on each tick, using the same epoch, replacement,
 * suppression and handoff guards as connection-state handling, and passes along this collector's
 * identity and epoch.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.flow.FlowCollector

internal class ReconnectTicksCollector(
    private val epoch: Long,
    private val manager: AdvancedVoiceSessionManager,
    private val identity: VoiceSessionIdentity,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (epoch != manager.sessionEpoch.get()) return
        if (manager.sessionReplacedTerminal || manager.suppressAutoReconnect) return
        if (manager._ui.value.connection == AdvancedVoiceConnectionUi.HandoffRequired) return
        with(manager) { onSocketReconnect(this@ReconnectTicksCollector.identity, epoch) }
    }
}
