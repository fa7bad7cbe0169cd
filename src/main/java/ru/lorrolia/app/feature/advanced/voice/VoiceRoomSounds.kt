/*
 * Plays short synthesized tone cues for call events. play() looks up the note list for an event
 * name, then checks the room-sound preference and a per-event cooldown. playTones() renders sine
 * notes into 16-bit mono PCM and plays them through a static AudioTrack that releases itself when
 * playback reaches its final frame. Cooldown times live in this instance's map, so separate
 * instances do not share cooldowns.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import kotlin.math.sin

/**
 * Local UI cues for joins/leaves, camera/share/mic/sound toggles and PTT,
 * synthesized as short tone sequences. Playback is local to the device.
 */
class VoiceRoomSounds(context: Context) {
    private val prefs = VoiceAudioPrefs(context)
    /**
     * Last play time in milliseconds for each event kind.
     */
    private val playedAt = HashMap<String, Long>()

    fun play(kind: String) {
        if (!prefs.roomSounds) return
        // Unknown event names play nothing.
        val notes = NOTES[kind] ?: return
        val now = System.currentTimeMillis()
        // Kinds starting with "ptt" get 80 ms and all others 1000 ms. For example, "join" at
        // t=1000 and again at t=1500 drops the second cue because 500 < 1000. A kind that has
        // never played compares against 0 and passes.
        val cooldown = if (kind.startsWith("ptt")) 80L else 1000L
        val last = playedAt[kind] ?: 0L
        if (now - last < cooldown) return
        // The time is recorded before playback, so a failed playback still starts the cooldown.
        playedAt[kind] = now
        VoiceTopicDiag.log("ADV_VOICE_ROOM_SOUND", kind)
        // A sound must never break the call UI.
        runCatching { playTones(notes) }
    }

    private fun playTones(notes: IntArray) {
        // 44100 × 0.10 gives 4410 frames per note, so a two-note cue holds 8820 samples.
        val noteFrames = (SAMPLE_RATE * NOTE_SECONDS).toInt()
        val total = noteFrames * notes.size
        val pcm = ShortArray(total)
        for (note in notes.indices) {
            for (i in 0 until noteFrames) {
                // Linear fade-in to avoid a click, linear fade-out for the tail.
                val fade = minOf(1.0, i.toDouble() / (noteFrames * 0.1)) *
                    (1.0 - i.toDouble() / noteFrames)
                // The fade-in reaches 1 after 441 frames, where the fade-out factor is 0.9. LEVEL
                // then caps the peak near 0.16 × 32767, about 5242.
                val sample = sin(2.0 * Math.PI * notes[note] * (i.toDouble() / SAMPLE_RATE)) *
                    fade * LEVEL
                // Note n occupies samples n × noteFrames up to the next note.
                pcm[note * noteFrames + i] = (sample * Short.MAX_VALUE).toInt().toShort()
            }
        }
        // Each 16-bit sample takes 2 bytes, so the buffer is twice the sample count. Static mode
        // needs the whole clip to fit.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(pcm.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // In static mode the whole clip is written before play().
        track.write(pcm, 0, pcm.size)
        // With mono audio, the last sample is the last frame. Reaching it calls onMarkerReached,
        // which releases the track.
        track.setNotificationMarkerPosition(pcm.size - 1)
        track.setPlaybackPositionUpdateListener(
            object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(finished: AudioTrack) {
                    finished.release()
                }

                override fun onPeriodicNotification(track: AudioTrack) = Unit
            },
        )
        track.play()
    }

    private companion object {
        const val SAMPLE_RATE = 44100
        const val NOTE_SECONDS = 0.10
        /**
         * Scales each tone to 16% of full scale.
         */
        const val LEVEL = 0.16

        // Tone frequencies (Hz) by event: "on"/join sequences rise,
        // "off"/leave sequences fall.
        val NOTES: Map<String, IntArray> = mapOf(
            "join" to intArrayOf(523, 659),
            "leave" to intArrayOf(659, 523),
            "cameraOn" to intArrayOf(784, 1047),
            "cameraOff" to intArrayOf(1047, 784),
            "shareOn" to intArrayOf(587, 784, 1175),
            "shareOff" to intArrayOf(1175, 784, 587),
            "micOn" to intArrayOf(392, 587),
            "micOff" to intArrayOf(587, 392),
            "soundOn" to intArrayOf(294, 440),
            "soundOff" to intArrayOf(440, 294),
            "pttOn" to intArrayOf(880, 1175),
            "pttOff" to intArrayOf(784, 587),
        )
    }
}
