/*
 * Reacts to a kick or ban event for the current voice session by putting the UI into an error
 * state, then tearing the session down under the manager's mutex without emitting a leave.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.sync.withLock
import ru.lorrolia.app.data.realtime.VoiceKickedEvent

internal class AdvancedVoiceSessionManagerKickedCollector(
    private val epoch: Long,
    private val manager: AdvancedVoiceSessionManager,
    private val identity: VoiceSessionIdentity,
) : kotlinx.coroutines.flow.FlowCollector<VoiceKickedEvent> {
    override suspend fun emit(value: VoiceKickedEvent) {
        // Ignore events that belong to an older session or another channel.
        if (epoch != manager.sessionEpoch.get()) return
        if (!identity.matches(value.chatId, value.topicId)) return
        // The UI is updated before the mutex is taken, so this write does not wait on other locked
        // work; the error text depends on value.banned.
        manager._ui.value =
            manager._ui.value.copy(
                connection = AdvancedVoiceConnectionUi.Error,
                statusText = "Исключены",
                errorMessage =
                    if (value.banned) {
                        "Вас заблокировали в канале"
                    } else {
                        "Вас исключили из канала"
                    },
            )
        manager.mutex.withLock { manager.teardownLocked("kicked", emitLeave = false) }
    }
}
