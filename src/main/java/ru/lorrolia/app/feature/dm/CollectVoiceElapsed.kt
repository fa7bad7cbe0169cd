/*
 * Collects elapsed-time ticks and, for each tick, republishes the voice composer from the current
 * phase, only while the recorder is Recording.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecorderPhase

internal suspend fun DmChatViewModel.collectVoiceElapsed(recorder: VoiceRecorder) {
    recorder.elapsedMs.collect { elapsed ->
        val phase = recorder.phase.value
        if (phase is VoiceRecorderPhase.Recording) {
            publishVoiceComposer(phase)
        }
    }
}
