package ru.lorrolia.app.feature.advanced.voice

/** Сигналинг webcam/share у участника. */
data class RemoteMediaState(
    val webcamOn: Boolean = false,
    val screenSharing: Boolean = false,
    val webcamMid: String? = null,
    val screenMid: String? = null,
)
