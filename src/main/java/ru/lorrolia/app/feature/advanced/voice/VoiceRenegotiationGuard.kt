package ru.lorrolia.app.feature.advanced.voice

object VoiceRenegotiationGuard {
    const val STORM_WINDOW_MS: Long = 2500L

    /**
     * Only the non-owner asks after a recreate, and only the owner honors the request, so exactly
     * one side sends the new offer.
     */
    fun shouldEmitRenegotiateRequestAfterRecreate(isOfferOwner: Boolean): Boolean = !isOfferOwner

    fun shouldOfferOwnerHonorRenegotiateRequest(isOfferOwner: Boolean): Boolean = isOfferOwner

    /**
     * Pure heuristic: suppresses an offer without video that arrives within
     * [windowMs] of the last answer while remote audio is present, the
     * transport is healthy and signaling is stable. Offers carrying video are
     * never suppressed.
     */
    fun shouldSuppressOfferAsStorm(
        hasRemoteAudioTrack: Boolean,
        transportHealthy: Boolean,
        signalingStable: Boolean,
        msSinceLastAnswer: Long,
        offerSdpHasVideo: Boolean = false,
        windowMs: Long = STORM_WINDOW_MS,
    ): Boolean {
        if (offerSdpHasVideo) return false
        if (!hasRemoteAudioTrack) return false
        if (!transportHealthy) return false
        if (!signalingStable) return false
        // A negative elapsed time never suppresses.
        if (msSinceLastAnswer < 0) return false
        // With the default window, 2400 ms since the last answer suppresses and 2500 ms does not.
        return msSinceLastAnswer < windowMs
    }
}
