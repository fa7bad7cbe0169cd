/*
 * Stops local screen sharing under the mutex, then renegotiates all peers and emits the new media
 * state.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.sync.withLock

internal suspend fun AdvancedVoiceSessionManager.stopLocalScreenShare() {
    mutex.withLock {
        if (!localScreenSharing) return
        stopScreenShareLocked()
        // Without an identity the share still stops, but peers are not renegotiated and no state
        // is emitted.
        val id = identity ?: return
        renegotiateAllPeersLocked()
        emitLocalMediaStateLocked(id)
    }
}
