/*
 * Collects the realtime voiceKicked flow with a collector bound to one session epoch and identity,
 * so watch suspends for as long as collection runs.
 */
package ru.lorrolia.app.feature.advanced.voice

internal class AdvancedVoiceSessionManagerKickedWatcher(
    private val manager: AdvancedVoiceSessionManager,
    private val epoch: Long,
    private val identity: VoiceSessionIdentity,
) {
    suspend fun watch() {
        manager.realtime.voiceKicked.collect(
            AdvancedVoiceSessionManagerKickedCollector(epoch = epoch, manager = manager, identity = identity),
        )
    }
}
