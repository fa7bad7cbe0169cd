package ru.lorrolia.app.feature.groupchat

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecorderPhase

/** Republishes the voice composer on each live level update while recording. */
internal class LiveLevelsCollector(
    private val recorder: VoiceRecorder,
    private val model: GroupChatViewModel,
) : FlowCollector<List<Float>> {
    /**
     * Reads the phase when each update arrives; updates outside Recording publish nothing.
     */
    override suspend fun emit(levels: List<Float>) {
        (recorder.phase.value as? VoiceRecorderPhase.Recording)?.let { model.publishVoiceComposer(it) }
    }
}
