/*
 * Suspends while collecting voice signalling events, handing each to a VoiceSignalCollector that
 * filters by epoch and identity.
 */
package ru.lorrolia.app.feature.advanced.voice

internal suspend fun AdvancedVoiceSessionManager.collectVoiceSignals(
    epoch: Long,
    identity: VoiceSessionIdentity,
) {
    realtime.voiceSignals.collect(VoiceSignalCollector(epoch, this, identity))
}
