package ru.lorrolia.app.feature.calls

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.lorrolia.app.feature.advanced.voice.VoiceCameraController
import ru.lorrolia.app.feature.advanced.voice.VoiceScreenShareController

internal suspend fun DmCallManager.resetLocked(
    oldCamera: VoiceCameraController?,
    oldScreen: VoiceScreenShareController?,
) {
    // Short pause before the old capturers are released on the main thread.
    delay(150)
    withContext(Dispatchers.Main) {
        // Each stop has its own runCatching, so a failing screen stop still lets the camera stop
        // run.
        runCatching { oldScreen?.stop() }
        runCatching { oldCamera?.stop() }
    }
}
