package ru.lorrolia.app.feature.calls

import kotlinx.coroutines.sync.withLock
import org.webrtc.VideoTrack

internal suspend fun setRemoteVideoTrack(manager: DmCallManager, track: VideoTrack?) {
    manager.mutex.withLock {
        manager.remoteVideoTrack = track
        // The track is always stored but shown only while remote video is expected.
        if (manager.remoteVideoExpected) manager._ui.value = manager._ui.value.copy(track = track)
    }
}
