/*
 * Suspends while collecting realtime media-state events, handing each to a MediaStateCollector
 * that filters by epoch and identity.
 */
package ru.lorrolia.app.feature.advanced.voice

internal suspend fun AdvancedVoiceSessionManager.collectMediaState(
    epoch: Long,
    identity: VoiceSessionIdentity,
) {
    realtime.voiceMediaState.collect(MediaStateCollector(epoch, this, identity))
}
