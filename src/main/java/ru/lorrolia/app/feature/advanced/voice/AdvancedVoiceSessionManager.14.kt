package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

class AdvancedVoiceSessionManager(
    private val appContext: Context,
    private val realtime: LorroliaRealtimeClient,
    private val scope: CoroutineScope,
    private val meUserId: String
) {
    private val mutex = Mutex()
    /**
     * Read from peer callbacks to detect stale sessions; atomic because those callbacks may run on
     * other threads.
     */
    private val sessionEpoch = AtomicLong(0L)
    /** Incremented for each new peer session. */
    private val peerGeneration = AtomicInteger(0)
    private val _ui = MutableStateFlow(AdvancedVoiceSessionUi())
    private var identity: VoiceSessionIdentity? = null
    private var localAudioReady: Boolean = false
    @Volatile
    private var activeJoinAttemptId: Long = 0L
    private var lastMediaHealthAtMs: Long = 0L

    @Volatile
    private var lastRemoteOtherUserIds: List<String>? = null

    @Volatile
    private var iceServers: List<PeerConnection.IceServer> = emptyList()

    private val peers = VoicePeerMap<AdvancedVoicePeerSession>()
    /**
     * Guarded by mutex; holds remote ids with a renegotiation offer in flight.
     */
    private val pendingRenegotiations = mutableSetOf<String>()

    // Logs at most one round of inbound audio snapshots every 4 s.
    private fun maybeLogPeerMediaHealth(reason: String) {
        val cur = System.currentTimeMillis()
        // Example: calls at 0 s, 2 s and 5 s log at 0 s and 5 s only.
        if (cur - lastMediaHealthAtMs < 4_000) return
        lastMediaHealthAtMs = cur
        for (session in peers.values()) {
            if (session.isClosed) continue
            session.snapshotInboundAudioRtp { bytes, packets ->
                val pcState = session.pc.connectionState()
                val iceState = session.pc.iceConnectionState()
                val pcReady = VoiceConnectedGate.isPeerMediaReady(
                    pcState == PeerConnection.PeerConnectionState.CONNECTED,
                    session.hasRemoteAudioTrack,
                    iceState == PeerConnection.IceConnectionState.CONNECTED ||
                        iceState == PeerConnection.IceConnectionState.COMPLETED,
                    bytes
                )
                VoiceTopicDiag.log(
                    "ADV_VOICE_PEER_MEDIA_HEALTH",
                    "reason=$reason remoteUserId=${session.remoteUserId} remoteClientId=${session.remoteClientId} " +
                        "peerInstanceId=${session.peerInstanceId} " +
                        "pcState=$pcState iceState=$iceState " +
                        "remoteAudioTrackPresent=${session.hasRemoteAudioTrack} " +
                        "remoteAudioTrackEnabled=${session.hasRemoteAudioTrack} " +
                        "bytesReceived=$bytes packetsReceived=$packets " +
                        "audibleCandidate=$pcReady",
                )
                // Any one peer that passes the media gate is enough to report the session as
                // connected.
                if (pcReady) {
                    applyConnectedGate(
                        lastRemoteOtherUserIds,
                        true,
                        reason = "peer_media_health",
                        attemptId = activeJoinAttemptId,
                    )
                }
            }
        }
    }

    private var localWebcamOn: Boolean = false

    private var localScreenSharing: Boolean = false

    private fun localVideoMidsForPeer(
        session: AdvancedVoicePeerSession
    ): Pair<String?, String?> {
        // A mid is sent only for a video source that is currently on; otherwise that slot is null.
        val camMid = if (localWebcamOn) session.getLocalVideoMid() else null
        val screenMid = if (localScreenSharing) session.getLocalVideoMid(true) else null
        return camMid to screenMid
    }

    private fun applyScreenEncodingLocked() {
        if (!localScreenSharing) return
        val targets = peers.values().filter { !it.isClosed }
        // The bitrate is derived from the number of open peers, so it must be re-applied whenever
        // that count changes.
        val bitrate = screenProfile.bitratePerPeer(targets.size)
        for (session in targets) {
            session.applyScreenEncoding(bitrate, screenProfile.frameRate)
        }
    }

    private fun attachActiveVideoToAllPeersLocked() {
        for (session in peers.values()) {
            if (!session.isClosed) {
                attachActiveVideoToPeerLocked(session)
            }
        }
        // Re-applied after attaching so that screen encoding matches the current set of open
        // peers.
        applyScreenEncodingLocked()
    }

    /**
     * Each offer is launched rather than called directly because maybeOffer takes the mutex
     * itself, and a kotlinx Mutex is not reentrant.
     */
    suspend fun renegotiateAllPeersLocked() {
        for (remoteId in peers.keys()) {
            scope.launch { maybeOffer(remoteId) }
        }
    }

    suspend fun queueRenegotiateOffer(remoteId: String) {
        mutex.withLock {
            // No renegotiation is queued once the session is leaving.
            if (_ui.value.connection == AdvancedVoiceConnectionUi.Leaving) return
            pendingRenegotiations += remoteId
        }
        // Called outside the lock for the same reason; the remote id stays in
        // pendingRenegotiations until the offer attempt returns.
        maybeOffer(remoteId)
        mutex.withLock {
            pendingRenegotiations -= remoteId
        }
    }

    private fun createPeerLocked(
        remoteUserId: String,
        localTrack: AudioTrack?,
        remoteClientId: String = ""
    ): AdvancedVoicePeerSession {
        // An open session for the same user is reused, so repeated calls never create a second
        // connection; a closed one is replaced.
        peers.get(remoteUserId)?.takeIf { !it.isClosed }?.let { return it }
        val generation = peerGeneration.incrementAndGet()
        val politePeer = VoiceNegotiation.isPolitePeer(meUserId, remoteUserId)
        // Requires a joined session: identity must be set before any peer is created, or this
        // throws.
        val idAtCreate = identity!!
        // The attempt id and epoch are captured here so that callbacks from a peer built under an
        // earlier join or epoch can be told apart and ignored.
        val attemptAtCreate = activeJoinAttemptId
        val epochAtCreate = sessionEpoch.get()

        val session = AdvancedVoicePeerSession(
            remoteUserId = remoteUserId,
            factory = VoicePeerConnectionFactoryHolder.get(appContext),
            iceServers = iceServers,
            localAudioTrack = localTrack,
            isPolite = politePeer,
            generation = generation,
            remoteClientId = remoteClientId,
            onIceCandidate = { candidate ->
                realtime.emitVoiceIce(
                    chatId = idAtCreate.chatId,
                    topicId = idAtCreate.topicId,
                    targetUserId = remoteUserId,
                    candidate = candidate?.let { AdvancedVoicePeerSession.iceToJson(it) }
                )
            },
            onStateChanged = { pcState ->
                if (attemptAtCreate != activeJoinAttemptId || epochAtCreate != sessionEpoch.get()) {
                    // Reached when the join attempt or epoch changed after this peer was created;
                    // the state change is dropped.
                    VoiceTopicDiag.log(
                        "ADV_VOICE_TIMEOUT_STALE_IGNORED",
                        "attemptId=$attemptAtCreate activeAttemptId=${activeJoinAttemptId} reason=stale_peer_callback",
                    )
                    return@AdvancedVoicePeerSession
                }
                if (pcState == PeerConnection.PeerConnectionState.CONNECTED) {
                    cancelPeerDisconnectGrace(remoteUserId)
                    applyConnectedGate(
                        lastRemoteOtherUserIds,
                        true,
                        reason = "peer_pc_connected",
                        attemptId = attemptAtCreate,
                    )
                    maybeLogPeerMediaHealth("pc_connected")
                } else if (VoicePeerDisconnectPolicy.shouldCancelDisconnectGrace(pcState)) {
                    cancelPeerDisconnectGrace(remoteUserId)
                } else if (VoicePeerDisconnectPolicy.shouldRecreateImmediately(pcState)) {
                    VoiceLifecycleDiag.log(
                        "PEER_CONNECTION_CLOSE",
                        "pc_failed_recreate",
                        identity?.topicId,
                        null,
                        _ui.value.connection.name,
                        null,
                        peers.size(),
                    )
                    cancelPeerDisconnectGrace(remoteUserId)
                    // Recreation runs in a separate coroutine, not inside the connection callback.
                    scope.launch {
                        recreatePeerAfterFailure(remoteUserId)
                    }
                } else if (VoicePeerDisconnectPolicy.shouldStartDisconnectGrace(pcState)) {
                    schedulePeerDisconnectGrace(remoteUserId)
                }
            },
            onRemoteTrackAdded = { hasTrack ->
                if (hasTrack) {
                    if (attemptAtCreate != activeJoinAttemptId || epochAtCreate != sessionEpoch.get()) {
                        VoiceTopicDiag.log(
                            "ADV_VOICE_TIMEOUT_STALE_IGNORED",
                            "attemptId=$attemptAtCreate activeAttemptId=${activeJoinAttemptId} reason=stale_remote_track",
                        )
                        return@AdvancedVoicePeerSession
                    }
                    scope.launch { remoteTrackAdded(remoteUserId) }
                    applyConnectedGate(
                        otherUserIds = lastRemoteOtherUserIds,
                        reason = "peer_remote_track",
                        attemptId = attemptAtCreate,
                    )
                    maybeLogPeerMediaHealth("remote_track")
                }
            },
            onDisconnectGraceExpired = {
                scope.launch { disconnectGraceExpired(remoteUserId) }
            },
            onRemoteVideoTrackAdded = { track, streamId ->
                scope.launch {
                    remoteVideoAdded(
                        remoteUserId = remoteUserId,
                        generation = generation,
                        streamId = streamId,
                        track = track,
                    )
                }
            },
        )
        // Active camera or screen video is attached before the session is published in peers.
        attachActiveVideoToPeerLocked(session)
        peers.put(remoteUserId, session)
        return session
    }

    /**
     * Sends no offer while one is in progress or signaling is not STABLE, so at most one local
     * offer is outstanding per peer.
     */
    private suspend fun maybeOffer(remoteUserId: String) {
        mutex.withLock {
            val id = identity ?: return
            val session = peers.get(remoteUserId) ?: return
            if (session.isClosed) return
            if (session.makingOffer || session.signalingState() != PeerConnection.SignalingState.STABLE) {
                return
            }
            // Peers are not offered to until local audio is ready.
            if (!localAudioReady) return
            // Failures while creating or sending the offer are logged, not rethrown, so the mutex
            // is always released and callers keep running.
            runCatching {
                val offer = session.createAndSetLocalOffer()
                val (camMid, screenMid) = localVideoMidsForPeer(session)
                VoiceTopicDiag.log("ADV_VOICE_OFFER_SEND", "remoteId=$remoteUserId")
                realtime.emitVoiceOffer(
                    id.chatId,
                    id.topicId,
                    remoteUserId,
                    offer.type.canonicalForm(),
                    offer.description,
                    camMid,
                    screenMid,
                )
            }.onFailure { e ->
                VoiceTopicDiag.log("ADV_VOICE_OFFER_SEND", "fail=${e.message}")
            }
        }
    }

}
