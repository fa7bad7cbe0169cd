/*
 * Voice composer state as exactly one of four cases: idle, recording, preview of a finished file,
 * or error.
 */
package ru.lorrolia.app.feature.dm

/**
 * Because the interface is sealed, a `when` can cover all four phases without an else branch.
 */
sealed interface DmVoiceComposerPhase {
    data object Idle : DmVoiceComposerPhase

    data class Recording(
        val locked: Boolean,
        val cancelHint: Boolean,
        val elapsedMs: Long,
        val liveLevels: List<Float>,
    ) : DmVoiceComposerPhase

    data class Preview(
        val durationMs: Long,
        val waveform: List<Float>,
        val filePath: String,
    ) : DmVoiceComposerPhase

    data class Error(val message: String) : DmVoiceComposerPhase
}
