package ru.lorrolia.app.feature.advanced.voice

import java.util.concurrent.ConcurrentHashMap
import org.webrtc.VideoTrack

/**
 * Thread-safe per userId registry of remote video tracks, each stored with
 * the mid it arrived on (if any). Entries are only dropped when replaced or
 * via [clearUser]/[clearAll].
 */
class VoiceRemoteVideoRegistry {
    private val byUser =
        ConcurrentHashMap<String, List<Pair<String?, VideoTrack>>>()

    fun put(userId: String, mid: String?, track: VideoTrack) {
        val id = userId.trim()
        if (id.isEmpty()) return
        // compute runs atomically per key, so concurrent puts for one user never lose entries.
        byUser.compute(id) { _, arr ->
            // Drop any existing entry sharing this track's instance, or sharing
            // this mid, then append the new one.
            val list = (arr ?: emptyList()).filter { (trackMid, existing) ->
                existing !== track && (mid == null || trackMid != mid)
            }
            list + (mid to track)
        }
    }

    /**
     * Classifies the video tracks registered for [userId] against [state];
     * (null, null) when nothing is registered for that user.
     */
    fun resolve(
        userId: String,
        state: RemoteMediaState,
    ): Pair<VideoTrack?, VideoTrack?> {
        // Trimmed the same way as put, so ids with surrounding whitespace still resolve.
        val tracks = byUser[userId.trim()] ?: return null to null
        return VoiceVideoClassification.assign(tracks, state)
    }

    fun clearUser(userId: String) {
        byUser.remove(userId.trim())
    }

    fun clearAll() {
        byUser.clear()
    }
}
