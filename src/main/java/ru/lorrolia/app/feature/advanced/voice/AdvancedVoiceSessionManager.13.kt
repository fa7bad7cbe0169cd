package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import ru.lorrolia.app.core.debug.VoiceTopicDiag

class AdvancedVoiceSessionManager(
    private val meUserId: String,
    private val scope: CoroutineScope,
) {

    /**
     * Volatile because the attempt id is compared from callbacks that may run on other threads.
     */
    @Volatile
    private var activeJoinAttemptId: Long = 0L
    private var joinedServer: Boolean = false
    private var localAudioReady: Boolean = false
    private var localAudioTrack: AudioTrack? = null
    private var localClientId: String? = null
    private var localMuted: Boolean = false
    private var localScreenSharing: Boolean = false
    private var localSpeaking: Boolean = false
    private var localWebcamOn: Boolean = false
    private val mutex = Mutex()
    private val iceQueue = VoiceIceCandidateQueue()
    private val peers = VoicePeerMap<AdvancedVoicePeerSession>()

    private val _ui = MutableStateFlow(AdvancedVoiceSessionUi())
    val ui: StateFlow<AdvancedVoiceSessionUi> = _ui

    @Volatile
    private var lastRemoteOtherUserIds: List<String> = emptyList()

    /**
     * Единый gate connected: не раньше локального audio и согласованных peer.
     */
    private fun applyConnectedGate(
        remoteOtherUserIds: Collection<String>,
        anyPeerConnected: Boolean,
        participantsOverride: List<AdvancedVoiceUiParticipant>? = null,
        sessionCount: Int? = null,
        statusConnectedText: String? = null,
        attemptId: Long,
        source: String,
    ) {
        // Calls from an earlier join attempt are dropped so they cannot overwrite the state of the
        // current attempt.
        if (attemptId != activeJoinAttemptId) {
            VoiceTopicDiag.log(
                "ADV_VOICE_TIMEOUT_STALE_IGNORED",
                "attemptId=$attemptId activeAttemptId=$activeJoinAttemptId reason=gate_stale_attempt",
            )
            return
        }
        val st = _ui.value
        // Leaving, Error and HandoffRequired are never replaced by this gate; only a separate
        // transition leaves them.
        if (st.connection == AdvancedVoiceConnectionUi.Leaving) return
        if (st.connection == AdvancedVoiceConnectionUi.Error) return
        if (st.connection == AdvancedVoiceConnectionUi.HandoffRequired) return

        // Ids that normalize to empty are dropped, so they never count toward the required peers.
        val lastRemoteOtherUserIds = remoteOtherUserIds
            .map { VoiceNegotiation.normalizeId(it) }
            .filter { it.isNotEmpty() }
        this.lastRemoteOtherUserIds = lastRemoteOtherUserIds
        val requiredPeers = lastRemoteOtherUserIds.size
        val createdPeerCount = peers.size()
        val connectedFromMap = peers.values().count {
            !it.isClosed && it.pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED
        }
        val connectedGate = VoiceConnectedGate.shouldBeConnected(
            meJoinedServer = joinedServer,
            localAudioReady = localAudioReady,
            anyPeerMediaReady = anyPeerConnected || connectedFromMap > 0 || anyPeerMediaReady(),
            remoteOtherUserIds = lastRemoteOtherUserIds,
        )
        val next = when {
            // Once in Reconnecting, a failing gate keeps it there instead of dropping back to
            // Connecting.
            st.connection == AdvancedVoiceConnectionUi.Reconnecting && !connectedGate -> {
                AdvancedVoiceConnectionUi.Reconnecting
            }
            connectedGate -> AdvancedVoiceConnectionUi.Connected
            else -> AdvancedVoiceConnectionUi.Connecting
        }
        VoiceTopicDiag.log(
            "ADV_VOICE_TRACE_07_GATE_INPUT",
            "attemptId=$attemptId uiStateBefore=${st.connection} localAudioReady=$localAudioReady participantCount=${(participantsOverride ?: st.participants).size} remoteOtherUserCount=${lastRemoteOtherUserIds.size} requiredPeerCount=$requiredPeers anyPeerConnected=${anyPeerConnected || connectedFromMap > 0 || anyPeerMediaReady()}",
        )
        VoiceTopicDiag.log(
            "ADV_VOICE_TRACE_08_GATE_RESULT",
            "attemptId=$attemptId result=$next source=$source",
        )
        val base = participantsOverride ?: st.participants
        val diagParticipants = base
        VoiceTopicDiag.log(
            "ADV_VOICE_CONNECTED_GATE",
            "attemptId=$attemptId participantCount=${diagParticipants.size} peerableRemoteCount=${lastRemoteOtherUserIds.size} requiredPeerCount=$requiredPeers createdPeerCount=$createdPeerCount connectedPeerCount=$connectedFromMap anyPeerConnected=${anyPeerConnected || connectedFromMap > 0 || anyPeerMediaReady()} localAudioReady=$localAudioReady result=$next source=$source",
        )
        setVoiceUiState(next, "applyConnectedGate:$source") { current -> current.copy(
            participants = diagParticipants.toList(),
            localMuted = localMuted,
            localWebcamOn = localWebcamOn,
            localScreenSharing = localScreenSharing,
            statusText = when (next) {
                AdvancedVoiceConnectionUi.Connected ->
                    statusConnectedText ?: "В канале · ${sessionCount ?: diagParticipants.size.coerceAtLeast(1)}"
                AdvancedVoiceConnectionUi.Connecting -> "Подключение…"
                AdvancedVoiceConnectionUi.Reconnecting -> "Переподключение…"
                else -> current.statusText
            },
        ) }
        // The connect timeout is cancelled only when the gate actually reaches Connected.
        if (next == AdvancedVoiceConnectionUi.Connected) {
            cancelConnectTimeout("gate_connected")
        }
    }

    // Seeds the local participant row, or re-keys it once the local client id is known.
    private fun ensureLocalParticipantRow() {
        val current = _ui.value
        // The key falls back to meUserId while the client id is null or blank.
        val localKey = localClientId?.trim()?.takeIf { it.isNotEmpty() } ?: meUserId
        val existing = current.participants.firstOrNull { it.isLocalSession }
        if (existing != null) {
            // The row is re-keyed only after a client id has been set; mute and speaking are
            // refreshed at the same time.
            if (localClientId != null && existing.sessionKey != localKey) {
                _ui.value = current.copy(
                    participants = current.participants.map {
                        if (it.isLocalSession) {
                            it.copy(sessionKey = localKey, muted = localMuted, speaking = localSpeaking && !localMuted)
                        } else {
                            it
                        }
                    },
                )
            }
            return
        }
        val localRow = AdvancedVoiceUiParticipant(
            userId = VoiceNegotiation.normalizeId(meUserId),
            sessionKey = localKey,
            displayName = "Вы",
            muted = localMuted,
            speaking = localSpeaking && !localMuted,
            isLocalSession = true,
            networkHint = "Это устройство",
        )
        // The local row is put first in the list.
        _ui.value = current.copy(participants = listOf(localRow) + current.participants)
        VoiceTopicDiag.log(
            "ADV_VOICE_PARTICIPANT_UPSERT",
            "userId=${localRow.userId} sessionKey=${localRow.sessionKey} isLocal=true seeded=true",
        )
    }

    private fun patchLocalSpeakingInUi(speaking: Boolean) {
        // This makes sure a local row exists, so the map below always has a row to patch.
        ensureLocalParticipantRow()
        val current = _ui.value
        // A muted local user is never shown as speaking.
        val nextSpeaking = speaking && !localMuted
        val next = current.participants.map {
            if (it.isLocalSession) it.copy(muted = localMuted, speaking = nextSpeaking) else it
        }
        _ui.value = current.copy(participants = next.toList())
    }

    private fun logLocalUiParticipantState() {
        val local = _ui.value.participants.firstOrNull { it.isLocalSession } ?: return
        VoiceTopicDiag.log(
            "ADV_VOICE_UI_PARTICIPANT_STATE",
            "sessionKey=${local.sessionKey} isLocal=true speaking=${local.speaking} muted=${local.muted}",
        )
    }

    private suspend fun syncPeers(desiredRemotes: List<DesiredRemotePeer>) {
        val localUserId = VoiceNegotiation.normalizeId(meUserId)
        mutex.withLock {
            // Returning inside withLock releases the mutex. No peers are created or closed until a
            // local track exists and is ready.
            val track = localAudioTrack ?: return
            if (!localAudioReady) return
            val current = peers.values().map {
                CurrentRemotePeer(
                    remoteUserId = it.remoteUserId,
                    remoteClientId = it.remoteClientId,
                )
            }
            val plan = VoicePeerReconciliation.plan(
                current = current,
                desired = desiredRemotes,
                localUserId = localUserId,
            )
            // Closes run before creates, so a user whose peer is replaced gets a new peer in the
            // same pass.
            for (remoteId in plan.closeUserIds) {
                val replaced = peers.remove(remoteId) ?: continue
                VoiceTopicDiag.log(
                    "ADV_VOICE_PEER_REPLACE",
                    "oldPeerInstanceId=${replaced.peerInstanceId} remoteUserId=$remoteId oldRemoteClientId=${replaced.remoteClientId} reason=reconcile_close",
                )
                // Queued ICE candidates for the closed peer are discarded so they are not applied
                // to its successor.
                iceQueue.clearPeer(remoteId)
                closePeerLocked(replaced)
            }
            for (target in plan.create) {
                val created = createPeerLocked(target.userId, track, target.clientId)
                VoiceTopicDiag.log(
                    "ADV_VOICE_PEER_CREATE",
                    "localUserId=$localUserId localClientId=$localClientId remoteUserId=${target.userId} remoteClientId=${target.clientId} peerKey=${target.userId} peerInstanceId=${created.peerInstanceId}",
                )
                // Only the side picked by shouldOffer sends the offer. It is launched so it does
                // not run while this lock is held.
                if (VoiceNegotiation.shouldOffer(localUserId, target.userId)) {
                    scope.launch { maybeOffer(target.userId) }
                }
            }
            for (remoteId in plan.keepUserIds) {
                val session = peers[remoteId] ?: continue
                val desired = desiredRemotes.firstOrNull {
                    VoiceNegotiation.normalizeId(it.userId) == remoteId
                }
                val incomingClientId = desired?.clientId.orEmpty()
                // A known remote client id is never overwritten here; it is only filled in when
                // empty.
                if (incomingClientId.isNotEmpty() && session.remoteClientId.isEmpty()) {
                    session.remoteClientId = incomingClientId
                }
                // A kept peer is offered again only when signaling is STABLE, it is neither
                // connected nor connecting, and it has no remote audio track.
                val shouldOffer = !session.isClosed &&
                    VoiceNegotiation.shouldOffer(localUserId, remoteId) &&
                    session.signalingState() == PeerConnection.SignalingState.STABLE &&
                    session.pc.connectionState() != PeerConnection.PeerConnectionState.CONNECTED &&
                    session.pc.connectionState() != PeerConnection.PeerConnectionState.CONNECTING &&
                    !session.hasRemoteAudioTrack
                if (shouldOffer) {
                    scope.launch { maybeOffer(remoteId) }
                }
            }
            VoiceTopicDiag.log(
                "ADV_VOICE_PEER_RECONCILE",
                "keep=${plan.keepUserIds.size} close=${plan.closeUserIds.size} create=${plan.create.size} peersNow=${peers.size()}",
            )
        }
    }

}
