/*
 * Passes a camera failure reason on to the manager's onCameraRuntimeFailure handler.
 */
package ru.lorrolia.app.feature.advanced.voice

private suspend fun AdvancedVoiceSessionManager.reportCameraFailure(reason: String) {
    onCameraRuntimeFailure(reason)
}
