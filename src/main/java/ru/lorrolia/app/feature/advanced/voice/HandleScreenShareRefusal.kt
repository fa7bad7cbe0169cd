package ru.lorrolia.app.feature.advanced.voice

import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult

/** Stops the local screen share after the server rejected it. */
internal suspend fun handleScreenShareRefusal(
    manager: AdvancedVoiceSessionManager,
    identity: VoiceSessionIdentity,
    result: VoiceSimpleAckResult,
) {
    // The cast throws unless the result is Rejected, so pass only rejections here.
    val err = (result as VoiceSimpleAckResult.Rejected).error
    manager.stopScreenShareAfterRefusal(identity, err)
}
