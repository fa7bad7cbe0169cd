/*
 * On each level list, reads the recorder's current phase and republishes the voice composer only
 * while it is Recording.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecorderPhase

internal class CollectVoiceLevelsCollector(
    private val recorder: VoiceRecorder,
    private val viewModel: DmChatViewModel,
) : FlowCollector<List<Float>> {
    override suspend fun emit(value: List<Float>) {
        // The levels in value are not read here; the republished composer is rebuilt from the
        // current phase.
        val phase = recorder.phase.value
        if (phase is VoiceRecorderPhase.Recording) {
            viewModel.publishVoiceComposer(phase)
        }
    }
}
