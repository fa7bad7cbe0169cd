/*
 * Decides whether a connect timeout scheduled for one attempt still applies. It fires only while
 * that attempt is still the active one and the connection is still Connecting; in every other case
 * it is treated as stale.
 */
package ru.lorrolia.app.feature.advanced.voice

object VoiceConnectTimeoutPolicy {
    fun shouldFireTimeout(
        capturedAttemptId: Long,
        activeAttemptId: Long,
        connection: AdvancedVoiceConnectionUi,
    ): Boolean {
        if (capturedAttemptId != activeAttemptId) return false
        return connection == AdvancedVoiceConnectionUi.Connecting
    }

    fun shouldIgnoreAsStale(
        capturedAttemptId: Long,
        activeAttemptId: Long,
        connection: AdvancedVoiceConnectionUi,
    ): Boolean = !shouldFireTimeout(capturedAttemptId, activeAttemptId, connection)
}
