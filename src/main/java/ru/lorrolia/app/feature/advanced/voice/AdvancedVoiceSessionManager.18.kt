package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.VoiceSignalEvent

class AdvancedVoiceSessionManager(
    private val realtime: LorroliaRealtimeClient,
    private val meUserId: String,
    private val scope: CoroutineScope
) {
    private val mutex = Mutex()
    private val _ui = MutableStateFlow(AdvancedVoiceSessionUi())

    private var identity: VoiceSessionIdentity? = null
    @Volatile private var activeJoinAttemptId: Long = 0L

    private val iceQueue = VoiceIceCandidateQueue()
    private var localAudioTrack: AudioTrack? = null
    private var cameraController: VoiceCameraController? = null
    private val peers = VoicePeerMap<AdvancedVoicePeerSession>()
    private val pendingOffers = mutableListOf<VoiceSignalEvent>()
    private val peerDisconnectGraceJobs = mutableMapOf<String, Job>()
    @Volatile private var webcamToggleInFlight: Boolean = false
    private var connectTimeoutJob: Job? = null

    /**
     * Snapshot and clear before handling, so any offer re-queued while handling is kept for the
     * next flush instead of being wiped by clear().
     */
    private suspend fun flushPendingOffers() {
        val queued = pendingOffers.toList()
        pendingOffers.clear()
        queued.forEach { handleOffer(it) }
    }

    private suspend fun recreatePeerBounded(remoteId: String) {
        mutex.withLock {
            // Does nothing while leaving, or without a local track or an identity.
            if (_ui.value.connection == AdvancedVoiceConnectionUi.Leaving) return
            val track = localAudioTrack ?: return
            val id = identity ?: return
            // The old peer's remoteClientId carries over to the new peer, or "" when no peer
            // existed.
            val previousRemoteClientId = peers.remove(remoteId)?.let { old ->
                val cid = old.remoteClientId
                closePeerLocked(old)
                cid
            } ?: ""
            iceQueue.clearPeer(remoteId)
            val fresh = createPeerLocked(remoteId, track, previousRemoteClientId)
            // Captured so the delayed check can tell whether this peer has since been replaced by
            // another recreate.
            val expectedGeneration = fresh.generation
            // Only the side chosen by shouldOffer sends the offer, 800 ms after the peer is
            // rebuilt. The other side asks the remote to renegotiate.
            if (VoiceNegotiation.shouldOffer(meUserId, remoteId)) {
                scope.launch {
                    delay(800)
                    maybeOffer(remoteId)
                }
            } else if (VoiceRenegotiationGuard.shouldEmitRenegotiateRequestAfterRecreate(
                    VoiceNegotiation.shouldOffer(meUserId, remoteId)
                )
            ) {
                VoiceTopicDiag.log(
                    "ADV_VOICE_RENEGOTIATE_REQUEST_SEND",
                    "remoteId=$remoteId peerInstanceId=${fresh.peerInstanceId}"
                )
                realtime.emitVoiceRenegotiateRequest(id.chatId, id.topicId, remoteId)
                // After 2500 ms the peer is logged if it is still this generation and unhealthy.
                // maybeOffer runs regardless of that check.
                scope.launch {
                    delay(2500L)
                    mutex.withLock {
                        val current = peers[remoteId]
                        if (current != null && current.generation == expectedGeneration && !current.isClosed) {
                            if (!current.isTransportHealthy) {
                                VoiceTopicDiag.log(
                                    "ADV_VOICE_RECOVERY_OFFER",
                                    "remoteId=$remoteId reason=renegotiate_request_timeout gen=$expectedGeneration"
                                )
                            }
                        }
                    }
                    maybeOffer(remoteId)
                }
            }
        }
    }

    private fun cancelPeerDisconnectGrace(remoteId: String) {
        peerDisconnectGraceJobs.remove(remoteId)?.cancel()
    }

    private fun cancelAllPeerDisconnectGrace() {
        peerDisconnectGraceJobs.values.forEach { it.cancel() }
        peerDisconnectGraceJobs.clear()
    }

    private fun schedulePeerDisconnectGrace(remoteId: String) {
        val rid = VoiceNegotiation.normalizeId(remoteId)
        // At most one grace job per normalized id, so repeated disconnect events do not restart
        // the 8 s timer.
        if (rid.isEmpty() || peerDisconnectGraceJobs.containsKey(rid)) return
        val cameraStopping = cameraController?.cameraStopIntentional == true || webcamToggleInFlight
        VoiceLifecycleDiag.log(
            "PEER_DISCONNECT_GRACE_ARM",
            "pc_disconnected",
            topicId = identity?.topicId,
            cameraState = cameraController?.state?.name,
            connectionState = _ui.value.connection.name,
            peerCount = peers.size
        )
        // Here the policy only logs the deferral, and the timer is armed either way. The same
        // check is repeated when the grace period expires.
        if (!VoicePeerDisconnectPolicy.allowDisconnectGraceRecreate(
                cameraToggleInFlight = webcamToggleInFlight,
                cameraStopping = cameraController?.cameraStopIntentional == true
            )
        ) {
            VoiceTopicDiag.log(
                "ADV_VOICE_PC_STATE",
                "remoteId=$rid grace deferred cameraStopping=$cameraStopping"
            )
        }
        // After the grace period, rebuild the peer only if it is still disconnected or failed.
        peerDisconnectGraceJobs[rid] = scope.launch {
            delay(8000L)
            // The job removes its own entry first, so a later disconnect can arm a fresh grace
            // period. A cancelled job never reaches this line.
            peerDisconnectGraceJobs.remove(rid)
            val shouldRecreate = mutex.withLock {
                if (_ui.value.connection == AdvancedVoiceConnectionUi.Leaving) return@withLock false
                val peer = peers[rid] ?: return@withLock false
                if (peer.isClosed) return@withLock false
                // Only DISCONNECTED or FAILED proceed. CONNECTED or CONNECTING means the peer
                // recovered during the grace period, and any other state is left alone.
                when (peer.pc.connectionState()) {
                    PeerConnection.PeerConnectionState.CONNECTED,
                    PeerConnection.PeerConnectionState.CONNECTING -> return@withLock false
                    PeerConnection.PeerConnectionState.DISCONNECTED,
                    PeerConnection.PeerConnectionState.FAILED -> Unit
                    else -> return@withLock false
                }
                if (VoicePeerDisconnectPolicy.allowDisconnectGraceRecreate(
                        cameraToggleInFlight = webcamToggleInFlight,
                        cameraStopping = cameraController?.cameraStopIntentional == true
                    )
                ) {
                    VoiceLifecycleDiag.log(
                        "PEER_CONNECTION_CLOSE",
                        "pc_disconnected_grace_expired",
                        topicId = identity?.topicId,
                        connectionState = _ui.value.connection.name,
                        peerCount = peers.size
                    )
                    true
                } else {
                    VoiceLifecycleDiag.log(
                        "PEER_DISCONNECT_GRACE_DEFER",
                        "camera_toggle_in_flight",
                        topicId = identity?.topicId,
                        peerCount = peers.size
                    )
                    // Launched rather than called, so it runs outside the mutex held here.
                    // Recreation is then left to recreateAfterCameraToggle instead of this timer.
                    scope.launch { recreateAfterCameraToggle(rid) }
                    false
                }
            }
            // recreatePeerBounded takes the mutex itself, and Mutex is not reentrant, so it is
            // called only after the withLock block above has released it.
            if (shouldRecreate) {
                recreatePeerBounded(rid)
            }
        }
    }

    private fun cancelConnectTimeout(reason: String) = cancelConnectTimeoutLocked(reason)

    /**
     * Clears the field before cancelling. Nothing is logged when no timeout was armed.
     */
    private fun cancelConnectTimeoutLocked(reason: String) {
        connectTimeoutJob?.let {
            connectTimeoutJob = null
            it.cancel()
            VoiceTopicDiag.log("ADV_VOICE_TIMEOUT_CANCEL", "attemptId=$activeJoinAttemptId reason=$reason")
            VoiceTopicDiag.log("ADV_VOICE_TRACE_12_TIMEOUT_CANCEL", "attemptId=$activeJoinAttemptId reason=$reason")
        } ?: run {
            connectTimeoutJob = null
        }
    }

}
