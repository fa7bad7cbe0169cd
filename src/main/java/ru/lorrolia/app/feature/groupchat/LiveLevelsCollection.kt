package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.voice.VoiceRecorder

/** Collects the recorder's live levels into a [LiveLevelsCollector]. */
internal class LiveLevelsCollection(
    private val recorder: VoiceRecorder,
    private val model: GroupChatViewModel,
) {
    suspend fun collectLevels() {
        // Suspends until liveLevels completes; cancelling the caller stops collection.
        recorder.liveLevels.collect(LiveLevelsCollector(recorder, model))
    }
}
