package ru.lorrolia.app.data.voice

import java.io.File

/** Локальный файл после записи. */
data class VoicePreviewPayload(
    val file: File,
    val durationMs: Long,
    val waveform: List<Float>,
    val mime: String = VoiceRecordingConstants.MIME_M4A,
    val displayName: String,
) {
    // Файл и имя не выводятся, только их размеры.
    override fun toString(): String =
        "VoicePreviewPayload(durationMs=$durationMs, bars=${waveform.size}, nameLen=${displayName.length})"
}
