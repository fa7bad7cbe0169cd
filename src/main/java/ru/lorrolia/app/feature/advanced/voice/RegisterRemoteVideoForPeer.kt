package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.sync.withLock
import org.webrtc.VideoTrack

/**
 * Registers a remote video track on the peer's generation and refreshes
 * participant video UI under the session lock. The peer must still exist, be open
 * and match the given generation, otherwise the track is ignored.
 */
internal suspend fun registerRemoteVideoForPeer(
    manager: AdvancedVoiceSessionManager,
    remoteId: String,
    gen: Int,
    mid: String?,
    track: VideoTrack,
) {
    manager.mutex.withLock {
        val peer = manager.peers[remoteId] ?: return@withLock
        // A track from an older generation of a peer with the same remoteId is dropped, so a stale
        // connection cannot overwrite the current one's video.
        if (peer.generation != gen || peer.isClosed) return@withLock
        manager.remoteVideoRegistry.put(remoteId, mid, track)
        // Runs inside withLock, as the Locked suffix expects.
        manager.refreshParticipantsVideoUiLocked()
    }
}
