/*
 * Passes voice-channel roster updates to the manager's onRoster, but only while this collector's
 * epoch is current and the update belongs to this session's chat and topic.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.data.realtime.VoiceChannelUpdatedEvent

internal class RosterEventCollector(
    private val epoch: Long,
    private val manager: AdvancedVoiceSessionManager,
    private val identity: VoiceSessionIdentity,
) : FlowCollector<VoiceChannelUpdatedEvent> {
    override suspend fun emit(value: VoiceChannelUpdatedEvent) {
        if (epoch != manager.sessionEpoch.get()) return
        if (!identity.matches(value.chatId, value.topicId)) return
        with(manager) { onRoster(value) }
    }
}
