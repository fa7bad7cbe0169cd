/*
 * Prepends voice room events for the current session's chat and topic to the UI event list, newest
 * first, keeping at most 40 entries.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.flow.update

internal class VoiceRoomEventsCollector(
    private val manager: AdvancedVoiceSessionManager,
    private val epoch: Long,
    private val id: VoiceSessionIdentity,
) {
    suspend fun collect() {
        manager.realtime.voiceRoomEvents.collect { message ->
            // Skip events that belong to an earlier session
            if (epoch != manager.sessionEpoch.get()) return@collect
            if (!id.matches(message.chatId, message.topicId)) return@collect
            manager._ui.update { current ->
                val events = current.events
                // A known event id exits the whole collect lambda, so a duplicate leaves the state
                // unchanged.
                if (events.any { it.id == message.event.id }) return@collect
                current.copy(
                    events = (listOf(message.event) + events).take(40),
                )
            }
        }
    }
}
