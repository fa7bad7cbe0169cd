/*
 * Every 60 seconds, emits voice activity for the session's chat and topic until cancelled or the
 * session epoch changes.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runActivityLoop(
    manager: AdvancedVoiceSessionManager,
    epoch: Long,
    id: VoiceSessionIdentity,
) {
    while (isActive && epoch == manager.sessionEpoch.get()) {
        delay(60000L)
        // A failed check skips this emit but keeps looping.
        if (manager.joinedServer && manager.identity == id) {
            manager.realtime.emitVoiceActivity(id.chatId, id.topicId)
        }
    }
}
