/*
 * Suspends while collecting voice-channel updates, handing each to a RosterEventCollector that
 * filters by epoch and identity.
 */
package ru.lorrolia.app.feature.advanced.voice

internal suspend fun AdvancedVoiceSessionManager.collectRosterEvents(
    epoch: Long,
    identity: VoiceSessionIdentity,
) {
    realtime.voiceUpdated.collect(RosterEventCollector(epoch, this, identity))
}
