package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.AudioTrack
import org.webrtc.SessionDescription
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.VoiceSignalEvent

class AdvancedVoiceSessionManager(
    private val meUserId: String,
) {
    private var localAudioTrack: AudioTrack? = null
    private val mutex = Mutex()
    private val peers = VoicePeerMap<AdvancedVoicePeerSession>()
    private val iceQueue = VoiceIceCandidateQueue()

    private val _ui = MutableStateFlow(AdvancedVoiceSessionUi())

    private suspend fun handleAnswer(event: VoiceSignalEvent) {
        val remoteId = VoiceNegotiation.normalizeId(event.fromUserId)
        // An answer without sdp or sdpType is dropped silently.
        val sdp = event.sdp ?: return
        val sdpType = event.sdpType ?: return
        mutex.withLock {
            val session = peers.get(remoteId) ?: return
            try {
                session.applyRemoteAnswer(
                    SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpType), sdp),
                )
                // Queued candidates are applied only after the answer, because they need the
                // remote description set; an answer that fails to apply leaves them queued.
                flushIceLocked(session)
            } catch (e: Throwable) {
                VoiceTopicDiag.log("ADV_VOICE_ANSWER_RECEIVE", "fail=${e.message}")
            }
        }
    }

    private suspend fun handleIce(event: VoiceSignalEvent) {
        val remoteId = VoiceNegotiation.normalizeId(event.fromUserId)
        mutex.withLock {
            val session = peers.get(remoteId)
            // Candidates that arrive before the remote description is set are held until flushIceLocked.
            if (session == null || !session.remoteDescriptionSet) {
                VoiceTopicDiag.log("ADV_VOICE_ICE_QUEUE", "remoteId=$remoteId end=${event.candidateEnd}")
                iceQueue.enqueue(
                    remoteId,
                    if (event.candidateEnd) null else event.candidateJson,
                )
                return
            }
            runCatching {
                session.addRemoteIce(
                    if (event.candidateEnd) null else event.candidateJson,
                )
            }
        }
    }

    private suspend fun handleRenegotiateRequest(event: VoiceSignalEvent) {
        val remoteId = VoiceNegotiation.normalizeId(event.fromUserId)
        if (remoteId.isEmpty()) return
        // Only the side that owns the offer acts on a renegotiate request; the other side ignores
        // it.
        val offerOwner = VoiceNegotiation.shouldOffer(meUserId, remoteId)
        if (!VoiceNegotiation.shouldOffer(meUserId, remoteId) || !VoiceRenegotiationGuard.shouldOfferOwnerHonorRenegotiateRequest(offerOwner)) {
            VoiceTopicDiag.log("ADV_VOICE_RENEGOTIATE_REQUEST_IGNORE", "from=$remoteId reason=not_offer_owner")
            return
        }

        VoiceTopicDiag.log("ADV_VOICE_RENEGOTIATE_REQUEST_RECEIVE", "from=$remoteId")

        mutex.withLock {
            if (_ui.value.connection == AdvancedVoiceConnectionUi.Leaving) return@withLock
            val audioTrack = localAudioTrack ?: return@withLock
            // The old peer is closed and its queued candidates dropped, since they belong to the
            // replaced connection; its remoteClientId is carried over to the new peer.
            val existing = peers.remove(remoteId)
            val clientId = existing?.remoteClientId.orEmpty()
            existing?.let { closePeerLocked(it) }
            iceQueue.clearPeer(remoteId)
            createPeerLocked(remoteId, audioTrack, clientId)
        }
        // The offer is sent after the lock is released, 200 ms after the peer is rebuilt.
        delay(200)
        maybeOffer(remoteId)
    }

    /**
     * Callers must hold mutex. Each candidate is applied separately, so one failure does not stop
     * the rest.
     */
    private suspend fun flushIceLocked(session: AdvancedVoicePeerSession) {
        val batch = iceQueue.drain(session.remoteUserId)
        if (batch.isEmpty()) return
        VoiceTopicDiag.log("ADV_VOICE_ICE_FLUSH", "remoteId=${session.remoteUserId} count=${batch.size}")
        batch.forEach { json ->
            runCatching { session.addRemoteIce(json) }
        }
    }

    companion object
}
