/*
 * Writes debug lines to logcat under one tag. It describes video tracks by id, identity hash,
 * enabled flag and state, so the same object can be recognised across entries.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.util.Log
import org.webrtc.VideoTrack

/**
 * Диагностика голосовых видеопотоков. Фильтр logcat: LORROLIA_VOICE_VIDEO.
 */
internal object VoiceVideoDiag {
    const val TAG = "LORROLIA_VOICE_VIDEO"

    fun log(event: String, detail: String = "") {
        val suffix = if (detail.isBlank()) "" else " $detail"
        // Any exception from logging is swallowed, so diagnostics never break the caller.
        runCatching { Log.d(TAG, "$event$suffix") }
    }

    fun trackIdentity(label: String, track: VideoTrack?) {
        if (track == null) {
            log("TRACK", "$label track=null")
            return
        }
        log(
            "TRACK",
            "$label id=${track.id()} hash=${System.identityHashCode(track)} " +
                "enabled=${track.enabled()} state=${track.state()}"
        )
    }
}
