/*
 * Maps recorder phases onto composer phases, filling in the elapsed time, live levels and cancel
 * hint supplied by the caller.
 */
package ru.lorrolia.app.feature.dm

import java.io.File
import ru.lorrolia.app.data.voice.VoiceRecorderPhase

fun VoiceRecorderPhase.toComposerPhase(
    elapsedMs: Long,
    liveLevels: List<Float>,
    cancelHint: Boolean,
): DmVoiceComposerPhase = when (this) {
    VoiceRecorderPhase.Idle -> DmVoiceComposerPhase.Idle
    // Preparing and Finalizing both appear as an unlocked Recording without a cancel hint;
    // Preparing also forces elapsed time to zero, ignoring the caller's elapsedMs.
    VoiceRecorderPhase.Preparing -> DmVoiceComposerPhase.Recording(
        locked = false,
        cancelHint = false,
        elapsedMs = 0L,
        liveLevels = liveLevels,
    )
    is VoiceRecorderPhase.Recording -> DmVoiceComposerPhase.Recording(
        locked = locked,
        cancelHint = cancelHint,
        elapsedMs = elapsedMs,
        liveLevels = liveLevels,
    )
    VoiceRecorderPhase.Finalizing -> DmVoiceComposerPhase.Recording(
        locked = false,
        cancelHint = false,
        elapsedMs = elapsedMs,
        liveLevels = liveLevels,
    )
    is VoiceRecorderPhase.Preview -> DmVoiceComposerPhase.Preview(
        durationMs = durationMs,
        waveform = waveform,
        filePath = file.absolutePath,
    )
    is VoiceRecorderPhase.Error -> DmVoiceComposerPhase.Error(message)
}

/**
 * Returns null for a missing path or a directory.
 */
fun previewFileOrNull(path: String): File? = File(path).takeIf { it.isFile }
