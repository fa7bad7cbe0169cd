/*
 * Writes voice-path diagnostic events to Logcat at info level under one tag, only in debug builds.
 */
package ru.lorrolia.app.core.debug

import android.util.Log
import ru.lorrolia.app.BuildConfig

/** Build-gated помощник диагностики голосового/звукового тракта. */
object VoiceTopicDiag {
    @Suppress("SameParameterValue")
    fun log(event: String, detail: String = "") {
        if (BuildConfig.DEBUG) {
            // An empty detail logs the event alone, avoiding a trailing space.
            if (detail.isEmpty()) {
                Log.i(TAG, event)
            } else {
                Log.i(TAG, "$event $detail")
            }
        }
    }

    @Suppress("ConstPropertyName")
    private const val TAG = "LorroliaVoiceTopic"
}
