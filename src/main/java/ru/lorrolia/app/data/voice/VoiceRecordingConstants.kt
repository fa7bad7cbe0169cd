/*
 * Holds fixed limits and encoder settings for voice recording, with durations in milliseconds and
 * swipe distances in dp.
 */
package ru.lorrolia.app.data.voice

object VoiceRecordingConstants {
    /** 10 минут */
    const val MAX_DURATION_MS = 10L * 60L * 1000L

    const val MIN_DURATION_MS = 500L
    const val SAMPLE_RATE = 44100
    const val CHANNELS = 1
    const val BITRATE = 96_000
    const val WAVEFORM_BARS = 48
    const val LIVE_METER_BARS = 14
    const val EXTENSION = "mp4"
    const val MIME_M4A = "audio/mp4"
    const val SWIPE_CANCEL_DP = 88f
    const val SWIPE_LOCK_DP = 72f
    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    const val TEMP_TTL_MS = 6L * 60L * 60L * 1000L
}
