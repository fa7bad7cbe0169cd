/*
 * Holds a manager and a remote peer id so recreatePeerBounded can be called later for that peer.
 */
package ru.lorrolia.app.feature.advanced.voice

internal class AdvancedVoiceSessionManagerPeerRecreator(
    private val manager: AdvancedVoiceSessionManager,
    private val remoteId: String,
) {
    suspend fun recreate() {
        manager.recreatePeerBounded(remoteId)
    }
}
