/*
 * Turns a server rejection of the webcam into a fail-safe webcam disable, reported as
 * "server_denied" with the server's error.
 */
package ru.lorrolia.app.feature.advanced.voice

import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult

internal suspend fun handleWebcamRefusal(
    manager: AdvancedVoiceSessionManager,
    result: VoiceSimpleAckResult,
) {
    // The caller must pass a Rejected result, because any other case throws here.
    val err = (result as VoiceSimpleAckResult.Rejected).error
    manager.failSafeDisableWebcam("server_denied", err)
}
