/*
 * Collects the realtime voiceSessionReplaced flow with a collector tied to this epoch and
 * identity, so watch suspends while collection runs.
 */
package ru.lorrolia.app.feature.advanced.voice

internal class AdvancedVoiceSessionManagerReplacedWatcher(
    private val manager: AdvancedVoiceSessionManager,
    private val epoch: Long,
    private val identity: VoiceSessionIdentity,
) {
    suspend fun watch() {
        manager.realtime.voiceSessionReplaced.collect(
            AdvancedVoiceSessionManagerReplacedCollector(epoch = epoch, manager = manager, identity = identity),
        )
    }
}
