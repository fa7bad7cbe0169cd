/*
 * On each cancel-hint emission, reads the recorder's current phase and republishes the voice
 * composer only while it is Recording.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecorderPhase

internal class CollectCancelHintCollector(
    private val recorder: VoiceRecorder,
    private val viewModel: DmChatViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val phase = recorder.phase.value
        // The emitted flag itself is unused; the composer is rebuilt from the phase, so hints
        // outside Recording change nothing.
        if (phase is VoiceRecorderPhase.Recording) {
            viewModel.publishVoiceComposer(phase)
        }
    }
}
