/*
 * Starts the voice recorder for the view model's current user.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.voice.VoiceRecorder

internal class VoiceRecordStartJob(
    private val recorder: VoiceRecorder,
    private val viewModel: GroupChatViewModel,
) {
    suspend fun run() {
        recorder.start(viewModel.currentUserId)
    }
}
