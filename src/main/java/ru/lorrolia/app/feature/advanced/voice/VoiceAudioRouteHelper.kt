/*
 * Switches device audio into call mode for a voice session and puts it back afterwards.
 * enterCommunicationMode pauses music, saves the current mode and speakerphone flag, then sets
 * IN_COMMUNICATION with the speaker on. restore writes the saved values back. The applied flag
 * pairs these two calls, so a repeated enter cannot overwrite the snapshot and a restore without
 * an enter does nothing. setSpeakerOn can change the output in between and does not check applied.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.feature.music.LorroliaMusicPlayer

/**
 * Режим call-audio WebRTC: IN_COMMUNICATION + speaker по умолчанию.
 */
class VoiceAudioRouteHelper(context: Context) {
    private val app = context.applicationContext
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Written by enterCommunicationMode and read by restore. These defaults are never restored,
     * because restore returns early until an enter has run.
     */
    private var previousMode: Int = AudioManager.MODE_NORMAL
    private var previousSpeaker: Boolean = false
    private var applied = false

    @Suppress("DEPRECATION")
    fun enterCommunicationMode() {
        // A second call returns here, so the first snapshot is not replaced by the already-changed
        // call mode.
        if (applied) return
        // Pause music playback before switching the audio routing mode.
        LorroliaMusicPlayer.pauseForCall()
        previousMode = audioManager.mode
        previousSpeaker = audioManager.isSpeakerphoneOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = true
        applied = true
        VoiceTopicDiag.log(
            "ADV_VOICE_AUDIO_ROUTE",
            "mode=IN_COMMUNICATION speaker=true prevMode=$previousMode",
        )
    }

    @Suppress("DEPRECATION")
    fun setSpeakerOn(on: Boolean) {
        // runCatching swallows any failure, so a failed switch leaves the earlier routing in place
        // and reports nothing.
        runCatching {
            // On Android 12+ it picks a listed communication device of the wanted built-in type.
            // If none is listed, it uses the older speakerphone flag, as on earlier versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val type = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                val device = audioManager.availableCommunicationDevices.firstOrNull { it.type == type }
                if (device != null) {
                    audioManager.setCommunicationDevice(device)
                } else {
                    audioManager.isSpeakerphoneOn = on
                }
            } else {
                audioManager.isSpeakerphoneOn = on
            }
        }
    }

    @Suppress("DEPRECATION")
    fun restore() {
        if (!applied) return
        runCatching {
            // Clears any device chosen by setCommunicationDevice before the saved speaker flag and
            // mode are written back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice()
            audioManager.isSpeakerphoneOn = previousSpeaker
            audioManager.mode = previousMode
        }
        // Reset even if the block above failed, so the next enter takes a fresh snapshot.
        applied = false
        VoiceTopicDiag.log("ADV_VOICE_AUDIO_ROUTE", "restored mode=$previousMode speaker=$previousSpeaker")
    }

    fun currentRouteDebug(): String = "mode=${audioManager.mode} speaker=${audioManager.isSpeakerphoneOn} applied=$applied"
}
