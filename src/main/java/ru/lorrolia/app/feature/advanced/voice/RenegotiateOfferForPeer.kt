package ru.lorrolia.app.feature.advanced.voice

/** Queues a renegotiation offer for the given remote peer. */
internal suspend fun renegotiateOfferForPeer(manager: AdvancedVoiceSessionManager, remoteId: String) {
    manager.queueRenegotiateOffer(remoteId)
}
