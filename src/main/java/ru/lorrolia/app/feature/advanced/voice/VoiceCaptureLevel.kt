package ru.lorrolia.app.feature.advanced.voice

/**
 * Диагностика уровня захвата микрофона с [org.webrtc.audio.JavaAudioDeviceModule].
 */
data class VoiceCaptureLevel(
    val rms: Double,
    val peak: Double,
    val sampleRate: Int,
    val channelCount: Int,
    val audioFormat: Int,
    val bytes: Int,
)
