/*
 * Routes voice signalling events to the manager's onSignal and drops those from a superseded epoch
 * or from another chat or topic.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.VoiceSignalEvent

internal class VoiceSignalCollector(
    private val epoch: Long,
    private val manager: AdvancedVoiceSessionManager,
    private val identity: VoiceSessionIdentity,
) : FlowCollector<VoiceSignalEvent> {
    override suspend fun emit(value: VoiceSignalEvent) {
        if (epoch != manager.sessionEpoch.get()) return
        // An epoch mismatch is dropped silently, but a topic mismatch is logged with the sender's
        // user id.
        if (!identity.matches(value.chatId, value.topicId)) {
            VoiceTopicDiag.log("ADV_VOICE_SIGNAL_IGNORE", "stale topic from=${value.fromUserId}")
            return
        }
        with(manager) { onSignal(value) }
    }
}
