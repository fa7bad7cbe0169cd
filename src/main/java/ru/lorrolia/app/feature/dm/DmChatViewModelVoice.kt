/*
 * Starts voice recording for the current user through the given recorder.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.voice.VoiceRecorder

internal suspend fun DmChatViewModel.startVoiceRecording(recorder: VoiceRecorder) {
    recorder.start(currentUserId)
}
