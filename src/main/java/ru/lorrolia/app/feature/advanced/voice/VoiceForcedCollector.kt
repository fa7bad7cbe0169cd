/*
 * Passes forced voice events for the current session's chat and topic on to the manager, and drops
 * those that arrive after the session epoch has moved on.
 */
package ru.lorrolia.app.feature.advanced.voice

internal class VoiceForcedCollector(
    private val manager: AdvancedVoiceSessionManager,
    private val epoch: Long,
    private val id: VoiceSessionIdentity,
) {
    suspend fun collect() {
        manager.realtime.voiceForced.collect { event ->
            // Skip events that belong to an earlier session
            if (epoch != manager.sessionEpoch.get()) return@collect
            if (!id.matches(event.chatId, event.topicId)) return@collect
            manager.applyVoiceForced(event)
        }
    }
}
