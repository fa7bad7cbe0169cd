package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.VoiceSignalEvent

class AdvancedVoiceSessionManager(
    private val realtime: LorroliaRealtimeClient,
    private val meUserId: String,
) {
    var identity: VoiceSessionIdentity? = null

    private val mutex = Mutex()
    private val peers = VoicePeerMap<AdvancedVoicePeerSession>()

    private var localAudioTrack: AudioTrack? = null
    private var localAudioReady: Boolean = false
    private val remoteMediaStates = mutableMapOf<String, RemoteMediaState>()

    private val pendingOffers = ArrayList<VoiceSignalEvent>()

    // Handles an incoming remote offer: queues it until local audio is ready, resolves glare
    // (perfect negotiation with polite/impolite roles), then applies the offer and sends the answer.
    private suspend fun handleOffer(event: VoiceSignalEvent) {
        // Offers that arrive before local audio is ready are stored rather than dropped. This
        // check runs outside the mutex.
        if (!localAudioReady) {
            pendingOffers.add(event)
            return
        }
        val remoteId = VoiceNegotiation.normalizeId(event.fromUserId)
        // An offer with no SDP or no SDP type is dropped without a log entry.
        val sdp = event.sdp ?: return
        val sdpType = event.sdpType ?: return

        mutex.withLock {
            val ident = identity ?: return
            val track = localAudioTrack ?: return
            var session = peers[remoteId] ?: createPeerLocked(remoteId, track)

            val videoOfferNow = VoiceSdpHelper.sdpHasActiveVideo(sdp)
            val sinceAnswer = System.currentTimeMillis() - session.lastAnswerAtMs
            if (VoiceRenegotiationGuard.shouldSuppressOfferAsStorm(
                    peerHasRemoteAudio = session.hasRemoteAudioTrack,
                    transportHealthy = session.isTransportHealthy,
                    signalingStable = session.signalingState() == PeerConnection.SignalingState.STABLE,
                    sinceAnswerMs = sinceAnswer,
                    offerHasVideo = videoOfferNow,
                )
            ) {
                VoiceTopicDiag.log(
                    "ADV_VOICE_OFFER_IGNORE",
                    "remoteId=$remoteId reason=media_ready_renegotiation_storm",
                )
                return
            }

            // Perfect negotiation: the impolite side ignores an offer that collides with its own,
            // and the polite side yields.
            val impolite = !VoiceNegotiation.isPolitePeer(meUserId, remoteId)
            val remoteOfferAllowed =
                !session.makingOffer &&
                    (session.signalingState() == PeerConnection.SignalingState.STABLE || session.isSettingRemoteAnswerPending)

            if (impolite) {
                if (!remoteOfferAllowed) {
                    VoiceTopicDiag.log("ADV_VOICE_GLARE", "impolite ignore offer from=$remoteId")
                    return
                }
            }
            // The polite side rolls back its own pending offer. If rollback is unsupported, the
            // peer is rebuilt, and the offer is applied to the new session.
            if (!impolite && !remoteOfferAllowed && session.signalingState() != PeerConnection.SignalingState.STABLE) {
                VoiceTopicDiag.log("ADV_VOICE_GLARE", "polite rollback from=$remoteId")
                if (!session.rollbackIfSupported()) {
                    closePeerLocked(session)
                    peers.remove(remoteId)
                    session = createPeerLocked(remoteId, track)
                }
            } else if (session.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                // An unset offer time (0) counts as infinitely old, so age never keeps that local
                // offer.
                val localAgeMs = if (session.localOfferAtMs == 0L) {
                    Long.MAX_VALUE
                } else {
                    System.currentTimeMillis() - session.localOfferAtMs
                }
                // The side chosen to offer keeps an offer younger than 2.5 s. For example, an
                // offer sent 1200 ms ago causes the remote one to be ignored, while one sent 3000
                // ms ago is rolled back and the remote offer is answered.
                val glareIgnore = VoiceNegotiation.shouldOffer(meUserId, remoteId) &&
                    localAgeMs < 2500L
                if (glareIgnore) {
                    VoiceTopicDiag.log("ADV_VOICE_GLARE", "keep local ignore remote from=$remoteId")
                    return
                }
                if (!session.rollbackIfSupported()) {
                    closePeerLocked(session)
                    peers.remove(remoteId)
                    session = createPeerLocked(remoteId, track)
                }
            }

            // This captures whichever session survived the rollback or rebuild above.
            val finalPeer = session
            // Any failure, including an unknown SDP type in fromCanonicalForm, is only logged.
            // Media state written before the failure stays recorded.
            runCatching {
                event.webcamMid?.let { mid ->
                    val st = remoteMediaStates[remoteId] ?: RemoteMediaState()
                    remoteMediaStates[remoteId] = st.copy(cameraTrackId = mid)
                }
                event.screenMid?.let { mid ->
                    val st = remoteMediaStates[remoteId] ?: RemoteMediaState()
                    remoteMediaStates[remoteId] = st.copy(screenTrackId = mid)
                }
                val remoteOffer = SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpType), sdp)
                val answer = finalPeer.applyRemoteOfferAndAnswer(remoteOffer)
                // Queued ICE candidates are flushed only after the remote description has been
                // applied.
                flushIceLocked(finalPeer)
                val mids = localVideoMidsForPeer(finalPeer)
                VoiceTopicDiag.log("ADV_VOICE_ANSWER_SEND", "remoteId=$remoteId")
                realtime.emitVoiceAnswer(
                    ident.chatId,
                    ident.topicId,
                    remoteId,
                    answer.type.canonicalForm(),
                    answer.description,
                    mids.first,
                    mids.second,
                )
            }.onFailure { e ->
                VoiceTopicDiag.log("ADV_VOICE_ANSWER_SEND", "fail=${e.message}")
            }
        }
    }

}
