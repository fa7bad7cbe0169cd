package ru.lorrolia.app.feature.groupchat

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecorderPhase

/** Republishes the voice composer on each cancel hint change while recording. */
internal class CancelHintCollector(
    private val recorder: VoiceRecorder,
    private val model: GroupChatViewModel,
) : FlowCollector<Boolean> {
    /**
     * Reads the phase when each change arrives; changes outside Recording publish nothing.
     */
    override suspend fun emit(cancelHint: Boolean) {
        (recorder.phase.value as? VoiceRecorderPhase.Recording)?.let { model.publishVoiceComposer(it) }
    }
}
