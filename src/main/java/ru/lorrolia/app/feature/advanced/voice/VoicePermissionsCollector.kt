/*
 * Applies incoming voice permission updates to the current room state, then reloads room info;
 * events from another chat, topic or session epoch are ignored.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.sync.withLock

internal class VoicePermissionsCollector(
    private val manager: AdvancedVoiceSessionManager,
    private val epoch: Long,
    private val id: VoiceSessionIdentity,
) {
    suspend fun collect() {
        manager.realtime.voicePermissions.collect { event ->
            // Skip events that belong to an earlier session
            if (epoch != manager.sessionEpoch.get()) return@collect
            if (!id.matches(event.chatId, event.topicId)) return@collect
            // The state write and the enforcement run under one lock, so enforcement sees the
            // permissions just written.
            manager.mutex.withLock {
                manager._ui.value = manager._ui.value.copy(
                    room = manager._ui.value.room.copy(
                        permissions = event.permissions,
                    ),
                )
                manager.enforceRoomPermissionsLocked(id)
            }
            // The refresh is called after the lock is released.
            manager.refreshRoomInfo(id)
        }
    }
}
