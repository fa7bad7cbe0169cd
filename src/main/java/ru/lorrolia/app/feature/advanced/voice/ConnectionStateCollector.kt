/*
 * Moves the voice UI into a reconnecting state when the realtime socket drops or starts connecting
 * again during a session. Events are ignored for an outdated epoch, a replaced or
 * reconnect-suppressed session, or a pending handoff.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.RealtimeConnectionState

internal class ConnectionStateCollector(
    private val epoch: Long,
    private val manager: AdvancedVoiceSessionManager,
) : FlowCollector<RealtimeConnectionState> {
    override suspend fun emit(value: RealtimeConnectionState) {
        // A newer session changes the epoch, so a collector left over from an old session stops
        // acting.
        if (epoch != manager.sessionEpoch.get()) return
        if (manager.sessionReplacedTerminal || manager.suppressAutoReconnect) return
        if (manager._ui.value.connection == AdvancedVoiceConnectionUi.HandoffRequired) return
        if (value == RealtimeConnectionState.Disconnected || value == RealtimeConnectionState.Connecting) {
            // Only Connected or Connecting changes; any other state, Reconnecting included, is
            // kept, so repeated drops log once per transition.
            if (manager._ui.value.connection == AdvancedVoiceConnectionUi.Connected ||
                manager._ui.value.connection == AdvancedVoiceConnectionUi.Connecting
            ) {
                VoiceTopicDiag.log("ADV_VOICE_RECONNECT_START", "socket=$value")
                manager._ui.value = manager._ui.value.copy(
                    connection = AdvancedVoiceConnectionUi.Reconnecting,
                    statusText = "Переподключение…",
                )
            }
        }
    }
}
