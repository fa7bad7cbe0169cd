package ru.lorrolia.app.data.e2ee.media

import kotlinx.serialization.Serializable

/** Voice-поля медиа: длительность и waveform. */
@Serializable
data class E2eeMediaVoiceJson(
    val durationMs: Long? = null,
    val waveform: List<Float>? = null,
)
