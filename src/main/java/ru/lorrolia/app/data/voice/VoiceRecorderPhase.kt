/*
 * Models the recorder as one of six phases; Recording notes whether it is locked, Preview holds
 * the finished file with duration and waveform, and Error carries a message.
 */
package ru.lorrolia.app.data.voice

import java.io.File

sealed interface VoiceRecorderPhase {
    data object Idle : VoiceRecorderPhase

    data object Preparing : VoiceRecorderPhase

    data class Recording(
        val locked: Boolean,
    ) : VoiceRecorderPhase

    data object Finalizing : VoiceRecorderPhase

    data class Preview(
        val file: File,
        val durationMs: Long,
        val waveform: List<Float>,
    ) : VoiceRecorderPhase

    data class Error(
        val message: String,
    ) : VoiceRecorderPhase
}
