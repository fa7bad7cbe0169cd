package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.voice.VoiceRecorder

/** Collects the recorder's cancel hint into a [CancelHintCollector]. */
internal class CancelHintCollection(
    private val recorder: VoiceRecorder,
    private val model: GroupChatViewModel,
) {
    suspend fun collectCancelHint() {
        // Suspends until cancelHint completes; cancelling the caller stops collection.
        recorder.cancelHint.collect(CancelHintCollector(recorder, model))
    }
}
