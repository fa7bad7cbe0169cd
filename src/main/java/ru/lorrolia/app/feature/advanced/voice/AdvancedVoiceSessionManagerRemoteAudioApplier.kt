/*
 * Reapplies remote audio for one peer while holding the manager's mutex, and does nothing when the
 * id has no entry in peers.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.sync.withLock

internal class AdvancedVoiceSessionManagerRemoteAudioApplier(
    private val manager: AdvancedVoiceSessionManager,
    private val remoteId: String,
) {
    suspend fun apply() {
        manager.mutex.withLock {
            // Closed peers are skipped.
            val session =
                manager.peers[remoteId]
                    ?.takeIf { !it.isClosed }
                    ?: return@withLock
            // Lookup and apply share one lock, so other mutex holders cannot change the peer
            // between them.
            manager.applyRemoteAudioLocked(session)
        }
    }
}
