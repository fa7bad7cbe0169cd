/*
 * Handles a notice that this voice session moved to another device. It runs the same epoch and
 * channel checks as the kick path, then logs a diagnostic, sets two manager flags and shows an
 * error state. Finally it tears the session down under the mutex and clears the manager's
 * identity.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.sync.withLock
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.VoiceSessionReplacedEvent

internal class AdvancedVoiceSessionManagerReplacedCollector(
    private val epoch: Long,
    private val manager: AdvancedVoiceSessionManager,
    private val identity: VoiceSessionIdentity,
) : kotlinx.coroutines.flow.FlowCollector<VoiceSessionReplacedEvent> {
    override suspend fun emit(value: VoiceSessionReplacedEvent) {
        // Ignore events that belong to an older session or another channel.
        if (epoch != manager.sessionEpoch.get()) return
        if (!identity.matches(value.chatId, value.topicId)) return
        VoiceTopicDiag.log(
            "ADV_VOICE_SESSION_REPLACED",
            "reason=${value.reason} code=${value.code}",
        )
        // Both flags are written before the mutex is taken, so they are already set when
        // teardownLocked runs.
        manager.sessionReplacedTerminal = true
        manager.suppressAutoReconnect = true
        manager._ui.value =
            manager._ui.value.copy(
                connection = AdvancedVoiceConnectionUi.Error,
                statusText = "Сессия передана",
                errorMessage = "Голосовой канал продолжен на другом устройстве",
            )
        manager.mutex.withLock {
            manager.teardownLocked("session_replaced", emitLeave = false)
            // Clearing identity in the same locked block means no other mutex holder sees a
            // torn-down session that still has an identity.
            manager.identity = null
        }
    }
}
