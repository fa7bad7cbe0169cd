/*
 * Forwards media-state events to the manager's onMediaState, but only while this collector's epoch
 * is current and the event's chat and topic match the session identity.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.data.realtime.VoiceMediaStateEvent

internal class MediaStateCollector(
    private val epoch: Long,
    private val manager: AdvancedVoiceSessionManager,
    private val identity: VoiceSessionIdentity,
) : FlowCollector<VoiceMediaStateEvent> {
    override suspend fun emit(value: VoiceMediaStateEvent) {
        if (epoch != manager.sessionEpoch.get()) return
        if (!identity.matches(value.chatId, value.topicId)) return
        manager.onMediaState(value)
    }
}
