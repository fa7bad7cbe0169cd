/*
 * Stores five voice settings in an app-private SharedPreferences file and turns three of them into
 * WebRTC audio constraints. Each getter reads the stored value on every access, so a change made
 * through any instance shows up at once. Setters write asynchronously with apply(). roomSounds and
 * screenQuality are kept here but constraints() does not read them.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import org.webrtc.MediaConstraints

/** Audio-processing prefs applied as media constraints. */
class VoiceAudioPrefs(context: Context) {
    /**
     * Uses the application context, so holding this object does not hold an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("lorrolia_voice_audio", Context.MODE_PRIVATE)

    /**
     * Each Boolean setting defaults to true until it is first written.
     */
    var noiseSuppression: Boolean
        get() = prefs.getBoolean(KEY_NOISE, true)
        set(value) = prefs.edit().putBoolean(KEY_NOISE, value).apply()

    var echoCancellation: Boolean
        get() = prefs.getBoolean(KEY_ECHO, true)
        set(value) = prefs.edit().putBoolean(KEY_ECHO, value).apply()

    var autoGain: Boolean
        get() = prefs.getBoolean(KEY_GAIN, true)
        set(value) = prefs.edit().putBoolean(KEY_GAIN, value).apply()

    var roomSounds: Boolean
        get() = prefs.getBoolean(KEY_SOUNDS, true)
        set(value) = prefs.edit().putBoolean(KEY_SOUNDS, value).apply()

    /**
     * Falls back to "standard" when the key is absent.
     */
    var screenQuality: String
        get() = prefs.getString(KEY_QUALITY, "standard") ?: "standard"
        set(value) = prefs.edit().putString(KEY_QUALITY, value).apply()

    /**
     * Builds a new constraints object from the current stored values on each call, e.g. with echo
     * cancellation off it adds googEchoCancellation=false. The high-pass filter is always
     * requested, whatever the prefs say.
     */
    fun constraints(): MediaConstraints =
        MediaConstraints().apply {
            optional.add(MediaConstraints.KeyValuePair("googEchoCancellation", echoCancellation.toString()))
            optional.add(MediaConstraints.KeyValuePair("googNoiseSuppression", noiseSuppression.toString()))
            optional.add(MediaConstraints.KeyValuePair("googAutoGainControl", autoGain.toString()))
            optional.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        }

    private companion object {
        const val KEY_NOISE = "noise_suppression"
        const val KEY_ECHO = "echo_cancellation"
        const val KEY_GAIN = "auto_gain"
        const val KEY_SOUNDS = "room_sounds"
        const val KEY_QUALITY = "screen_quality"
    }
}
