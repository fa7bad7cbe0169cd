/*
 * Keeps one voice session for a chat topic in step with the realtime client. It does this by
 * binding a set of collectors to the client's flows and folding what they receive into the `_ui`
 * state. Every collector captures the session epoch it was started with and ignores values once
 * `sessionEpoch` has moved on. Peer sessions, queued ICE candidates and buffered offers are shared
 * between collectors and are only touched under `mutex`. On socket recovery, `onSocketReconnect`
 * tears down all peers and rejoins the server room under a fresh join attempt id, so that a newer
 * attempt can supersede it.
 */
package ru.lorrolia.app.feature.advanced.voice

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.VoiceSignalEvent

/**
 * Owns the peer sessions, signalling buffers and UI state of an advanced voice session built on
 * `realtime`.
 */
class AdvancedVoiceSessionManager(
    private val realtime: LorroliaRealtimeClient,
) {

    /**
     * Declared `lateinit`, so reading it before assignment throws; the collectors take the
     * identity as a parameter instead.
     */
    private lateinit var identity: VoiceSessionIdentity

    /**
     * `SupervisorJob` keeps one failing collector from cancelling its siblings or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Parent of every collector launched by `bindCollectors`; cancelling it stops them all at
     * once.
     */
    private var collectorsJob: Job? = null

    /**
     * Guards `peers`, `iceQueue` and `pendingOffers` against concurrent access from the collectors
     * and from `onSocketReconnect`.
     */
    private val mutex = Mutex()
    private val peers = VoicePeerMap<AdvancedVoicePeerSession>()
    private val iceQueue = VoiceIceCandidateQueue()
    /**
     * Offers that arrive before a peer session exists for their sender; cleared on reconnect.
     */
    private val pendingOffers = ArrayList<VoiceSignalEvent>()
    /**
     * Captured by each collector at bind time; a mismatch means the collector belongs to a stale
     * session and must drop what it receives.
     */
    private val sessionEpoch = AtomicLong(0)
    /**
     * Source of increasing ids, one per join or rejoin attempt.
     */
    private val joinAttemptId = AtomicLong(0L)

    /**
     * Id of the newest attempt; after a suspending join, an attempt whose id no longer matches
     * knows it was superseded.
     */
    @Volatile private var activeJoinAttemptId: Long = 0L
    /**
     * Set by `SessionReplaced`; afterwards `onSocketReconnect` returns without rejoining.
     */
    @Volatile private var sessionReplacedTerminal = false
    /**
     * When true, `onSocketReconnect` returns without doing anything.
     */
    @Volatile private var suppressAutoReconnect = false
    /** True once the socket status has gone non-Connected since the last connect. */
    @Volatile private var wsDroppedSinceLastConnect = false

    /**
     * Single source of UI state; every update copies the current value and replaces it.
     */
    private val _ui = MutableStateFlow(AdvancedVoiceSessionUi())

    private fun bindCollectors(id: VoiceSessionIdentity, epoch: Long) {
        // Cancels the previous set first, so two generations of collectors never act on the same
        // events.
        collectorsJob?.cancel()
        collectorsJob = scope.launch {
            launch {
                realtime.connectionStatus.collect { status ->
                    if (epoch != sessionEpoch.get()) return@collect
                    VoiceTopicDiag.log("ADV_VOICE_WS_STATUS", "status=$status chatId=${id.chatId}")
                    // For the statuses Connected, Disconnected, Connected: the first Connected
                    // finds the flag false and does a light sync, Disconnected sets the flag and
                    // does a light sync, and the second Connected clears the flag and takes the
                    // reconnect sync.
                    if (status == SocketConnectionStatus.Connected && wsDroppedSinceLastConnect) {
                        // Socket reconnected after a drop. Do a "full" sync so that any
                        // peers who joined or left during the disconnect window are caught up.
                        wsDroppedSinceLastConnect = false
                        syncRoomStateAfterSocketReconnect(id, epoch)
                    } else {
                        if (status != SocketConnectionStatus.Connected) {
                            wsDroppedSinceLastConnect = true
                        }
                        syncRoomState(id.chatId, epoch, full = false)
                    }
                }
            }
            launch {
                // Every contacts emission reloads the participant profiles for this chat.
                realtime.contacts.collect { loadParticipantProfiles(id.chatId, epoch) }
            }
            launch {
                // `first` suspends until this user's member record for this topic appears, then
                // stops collecting; only mute and camera are seeded from it.
                val vm = realtime.voiceMember.first { it?.topicId == id.topicId && it?.userId == realtime.currentUserId() }
                // Re-checked after the suspension, since the session may have been rebound while
                // waiting.
                if (epoch != sessionEpoch.get()) return@launch
                vm?.let {
                    _ui.value = _ui.value.copy(
                        isMicMuted = it.muted,
                        isCameraEnabled = it.cameraOn,
                    )
                }
            }
            launch {
                realtime.voiceParticipants.collect { participants ->
                    if (epoch != sessionEpoch.get()) return@collect
                    // Also skipped while the client's current voice topic is not this session's
                    // topic.
                    if (realtime.currentVoiceTopicId() != id.topicId) return@collect
                    // Only peers already in the UI are updated; participants missing from `peers`
                    // are not added. The screen sharer is the first entry with `screenShareOn`, or
                    // null if there is none.
                    _ui.value = _ui.value.copy(
                        peers = _ui.value.peers.mapValues { (userId, peer) ->
                            val p = participants[userId]
                            if (p != null) peer.copy(
                                muted = p.muted,
                                cameraOn = p.cameraOn,
                                screenShareOn = p.screenShareOn,
                            ) else peer
                        },
                        screenSharerUserId = participants.entries
                            .firstOrNull { it.value.screenShareOn }?.key,
                    )
                }
            }
            launch {
                realtime.roomState.collect { snapshot ->
                    if (epoch != sessionEpoch.get() || snapshot.topicId != id.topicId) return@collect
                    // Snapshots for other topics or stale epochs are ignored before being applied.
                    applyRoomSnapshot(snapshot.participants)
                }
            }
            launch {
                realtime.typingEvents.collect { signal ->
                    if (epoch != sessionEpoch.get()) return@collect
                    if (signal.chatId != id.chatId) return@collect
                    // Marks a known, non-self peer as speaking; nothing in this collector clears
                    // the flag again.
                    mutex.withLock {
                        if (peers[signal.fromUserId] != null &&
                            signal.fromUserId != realtime.currentUserId()
                        ) {
                            updatePeer(signal.fromUserId) {
                                it.copy(isSpeaking = true)
                            }
                        }
                    }
                }
            }
            launch {
                realtime.events.collect { event ->
                    if (epoch != sessionEpoch.get()) return@collect
                    when (event) {
                        is RoomEvent.VoiceMemberUpdated -> {
                            if (event.userId != realtime.currentUserId()) {
                                // Own-user updates are skipped; the user's own state comes from
                                // the member record above.
                                updatePeer(event.userId) {
                                    it.copy(
                                        muted = event.muted,
                                        cameraOn = event.cameraOn,
                                        screenShareOn = event.screenShareOn,
                                    )
                                }
                            }
                        }
                        is RoomEvent.VoiceMemberJoined -> {
                            // The event passes if either the chat id matches or the room key
                            // equals `voice:` plus the topic id. For example, with topic 42, an
                            // event for another chat whose room key is `voice:42` still passes.
                            if (event.chatId != id.chatId && event.roomKey != "voice:${id.topicId}") return@collect
                            if (event.userId != realtime.currentUserId()) {
                                // Name and avatar gradient come from the matching participant card
                                // if one exists, otherwise the peer's current values are kept.
                                val callCard = _ui.value.participantCards
                                    .firstOrNull { it.userId == event.userId }
                                updatePeer(event.userId) { p ->
                                    p.copy(
                                        displayName = callCard?.displayName ?: p.displayName,
                                        avatarGradient = callCard?.avatarGradient ?: p.avatarGradient,
                                        muted = event.muted,
                                        cameraOn = event.cameraOn,
                                        screenShareOn = event.screenShareOn,
                                    )
                                }
                                // An offer is created only when no peer session exists yet, the
                                // manager is not busy, the UI is connected and the client's
                                // session epoch is current.
                                if (peers[event.userId] == null &&
                                    !isBusy &&
                                    _ui.value.connection == AdvancedVoiceConnectionUi.Connected &&
                                    realtime.isSessionEpochCurrent()
                                ) {
                                    createOfferInternal(event.userId)
                                }
                            }
                        }
                        is RoomEvent.VoiceMemberLeft -> {
                            if (event.chatId != id.chatId && event.roomKey != "voice:${id.topicId}") return@collect
                            if (event.userId != realtime.currentUserId()) {
                                // Taken under the lock because leaving mutates `peers`.
                                mutex.withLock { handlePeerLeavingLocked(event.userId) }
                            }
                        }
                        is RoomEvent.CallRingout -> {
                            if (event.chatId == id.chatId) {
                                // Only logged; it does not change the session state.
                                VoiceTopicDiag.log("ADV_VOICE_ROOM_EVENT", "type=call.empty_cancelled chatId=${id.chatId}")
                            }
                        }
                        else -> Unit
                    }
                }
            }
            launch {
                realtime.voiceAlert.collect { alert ->
                    if (epoch != sessionEpoch.get()) return@collect
                    when (alert) {
                        is VoiceAlert.TopicUnavailable -> {
                            // Releases server voice first, then resets the UI to idle with a
                            // deleted-channel message.
                            releaseLocalServerVoice()
                            _ui.value = _ui.value.copy(
                                connection = AdvancedVoiceConnectionUi.Idle,
                                lastError = "Голосовой канал удалён",
                                isHandoffTabActive = false,
                                hint = null,
                            )
                        }
                        is VoiceAlert.SessionReplaced -> {
                            // Set before the release so that any later `onSocketReconnect` returns
                            // early.
                            sessionReplacedTerminal = true
                            releaseLocalServerVoice()
                            _ui.value = _ui.value.copy(
                                connection = AdvancedVoiceConnectionUi.HandoffRequired,
                                isHandoffTabActive = true,
                                preferServerLiveKit = true,
                                pendingHandoffChatId = id.chatId,
                                lastError = "Открыта на другом устройстве",
                            )
                        }
                    }
                }
            }
            launch {
                // Handles offers only, since answers have a non-null `answerSdp`. An offer from a
                // sender without a peer session is buffered in `pendingOffers`; `withLock` is
                // inline, so `return@collect` still releases the lock.
                realtime.negotiateEvents.collect { pending ->
                    if (epoch != sessionEpoch.get()) return@collect
                    if (pending.chatId != id.chatId) return@collect
                    if (pending.answerSdp != null) return@collect
                    mutex.withLock {
                        val peer = peers[pending.fromUserId]
                        if (peer == null) {
                            pendingOffers += pending
                            return@collect
                        }
                        handleOfferInternal(pending.fromUserId, pending.offerSdp)
                    }
                }
            }
            launch {
                // Second collector on the same flow; it handles only events carrying an answer.
                // Answers for unknown peers are dropped rather than buffered.
                realtime.negotiateEvents.collect { answer ->
                    if (epoch != sessionEpoch.get()) return@collect
                    if (answer.chatId != id.chatId) return@collect
                    mutex.withLock {
                        answer.answerSdp?.let { sdp ->
                            peers[answer.fromUserId]?.webRtc?.setRemoteAnswer(sdp)
                        }
                    }
                }
            }
            launch {
                // Candidates for peers not yet created are queued instead of being lost.
                realtime.mediaEvents.collect { candidate ->
                    if (epoch != sessionEpoch.get()) return@collect
                    mutex.withLock {
                        val peer = peers[candidate.fromUserId]
                        if (peer == null) {
                            iceQueue.enqueue(candidate)
                        } else {
                            peer.webRtc.addIceCandidate(candidate)
                        }
                    }
                }
            }
        }
    }

    // Drops all peer connections and rejoins the server room after the socket comes back.
    private suspend fun onSocketReconnect(id: VoiceSessionIdentity, epoch: Long) {
        // A replaced session or suppressed reconnect ends here with no UI change.
        if (sessionReplacedTerminal || suppressAutoReconnect) return
        VoiceTopicDiag.log("ADV_VOICE_RECONNECT_START", "chatId=${id.chatId} topicId=${id.topicId}")
        // Shown immediately so the UI reflects the rebuild while the join suspends.
        _ui.value = _ui.value.copy(
            connection = AdvancedVoiceConnectionUi.Reconnecting,
            lastError = "Переподключение…",
        )
        realtime.pinVoiceChat(id.chatId)
        mutex.withLock {
            // `clear` returns the removed peers, each closed under the lock. Queued candidates and
            // offers belong to the old connections, so they are discarded too.
            peers.clear().forEach { closePeerLocked(it) }
            iceQueue.clearAll()
            pendingOffers.clear()
        }
        // A new attempt id is recorded as active before joining, so an overlapping reconnect can
        // supersede this one.
        val rejoinAttemptId = joinAttemptId.incrementAndGet()
        activeJoinAttemptId = rejoinAttemptId
        // A timeout left over from an earlier attempt is cancelled before the new join starts.
        cancelConnectTimeout("reconnect")
        joinServer(id, epoch, replaceExisting = false, attemptId = rejoinAttemptId)
        // `joinServer` suspends; if a newer attempt started or the session epoch changed
        // meanwhile, this attempt stops without touching the UI.
        if (rejoinAttemptId != activeJoinAttemptId || epoch != sessionEpoch.get()) return
        // The join found the session held elsewhere, so local media is released instead of
        // connecting.
        if (_ui.value.connection == AdvancedVoiceConnectionUi.HandoffRequired) {
            cancelConnectTimeout("reconnect_conflict")
            mutex.withLock { releaseLocalMediaLocked() }
            return
        }
        if (_ui.value.connection == AdvancedVoiceConnectionUi.Connected) {
            cancelConnectTimeout("reconnect_connected")
            VoiceTopicDiag.log("ADV_VOICE_RECONNECT_OK", "attemptId=$rejoinAttemptId")
            return
        }
        // Still connecting after the join returns, so a timeout is armed for this attempt id.
        if (_ui.value.connection == AdvancedVoiceConnectionUi.Connecting) {
            scheduleConnectTimeout(id, epoch, rejoinAttemptId)
        }
        // Reached while connecting or in any other state not handled above; success is logged only
        // if the epoch is still current.
        if (epoch == sessionEpoch.get()) {
            VoiceTopicDiag.log("ADV_VOICE_RECONNECT_OK", "attemptId=$rejoinAttemptId")
        }
    }

}
