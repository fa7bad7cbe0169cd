/*
 * Stops the old camera and screen-share controllers, skipping nulls; each stop is wrapped
 * separately so a throw cannot skip the other.
 */
package ru.lorrolia.app.feature.calls

import ru.lorrolia.app.feature.advanced.voice.VoiceCameraController
import ru.lorrolia.app.feature.advanced.voice.VoiceScreenShareController

internal fun stopOldControllers(oldCamera: VoiceCameraController?, oldScreen: VoiceScreenShareController?) {
    runCatching { oldCamera?.stop() }
    runCatching { oldScreen?.stop() }
}
