/*
 * Runs one voice-room session for the signed-in user: it joins a chat topic's voice room over the
 * realtime socket, captures the microphone and optional camera or screen, and keeps one WebRTC
 * peer per remote user. open or confirmHandoff tears down the previous session and calls
 * startSession, which runs ensureLocalAudio, bindCollectors and then joinServer. Roster,
 * media-state and signal events from the collectors reach onRoster, onMediaState and onSignal.
 * onRoster rebuilds the participant rows and reconciles the peer map through syncPeers, and
 * onSignal drives offer, answer and ICE exchange. Shared fields are guarded by one non-reentrant
 * Mutex, and work that arrives late is dropped by comparing sessionEpoch, identity and
 * activeJoinAttemptId. Every visible state is published through the ui StateFlow.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import ru.lorrolia.app.core.debug.LorroliaCrashRecorder
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.groupchat.VoiceRoomRepository
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.RealtimeConnectionState
import ru.lorrolia.app.data.realtime.VoiceChannelUpdatedEvent
import ru.lorrolia.app.data.realtime.VoiceForcedEvent
import ru.lorrolia.app.data.realtime.VoiceJoinAckResult
import ru.lorrolia.app.data.realtime.VoiceMediaStateEvent
import ru.lorrolia.app.data.realtime.VoiceRoomPermissions
import ru.lorrolia.app.data.realtime.VoiceSignalEvent
import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult

/**
 * Состояние голосовой комнаты расширенного канала.
 *
 * Хранит сессии участников и синхронизирует настройки голоса с сервером.
 *
 * Drives the local camera for a voice session. Peer changes run on a coroutine while holding the
 * mutex, so the start and stop sequences never touch the peers at the same time.
 *
 * Holds the local microphone track, audio routing and the server join handshake for one voice
 * session. Join results are accepted only while epoch, identity and attempt id still match.
 *
 * Routes local camera and screen tracks to peers, refreshes the participant video UI,
 * handles incoming media state, runs the delayed screen-share stop, and dispatches voice signals.
 */
class AdvancedVoiceSessionManager(
    context: Context,
    internal val realtime: LorroliaRealtimeClient,
    internal val meUserId: String,
    private val roomRepository: VoiceRoomRepository? = null,
    private val notificationTitle: String = "",
    private val isPremium: Boolean = false,
) {
    /**
     * Application context used for every factory, preference, sound and foreground-service call,
     * so the manager does not keep the caller's context.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob means a failing child coroutine does not cancel its siblings. dispose cancels
     * this Job, and after that nothing launched here runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Serializes changes to peers, local media fields, queues and most UI writes. Kotlin's Mutex
     * is not reentrant, so every method ending in Locked expects the caller to hold it and must
     * never take it again. Code that needs the lock from inside a locked section launches a new
     * coroutine instead.
     */
    internal val mutex = Mutex()
    /**
     * Holds remote ICE candidates per remote user until that peer has a remote description.
     * flushIceLocked drains it, and it is cleared on peer recreation, socket reconnect and media
     * release.
     */
    private val iceQueue = VoiceIceCandidateQueue()
    /**
     * Keyed by normalized remote user id, so there is at most one session per remote user.
     * createPeerLocked hands back an existing open session rather than building a second one.
     */
    internal val peers = VoicePeerMap<AdvancedVoicePeerSession>()
    /**
     * Remote offers that arrived while localAudioReady was false. flushPendingOffers replays them
     * at the end of ensureLocalAudio, and reconnect and release discard them.
     */
    private val pendingOffers = mutableListOf<VoiceSignalEvent>()

    private var factoryReady = false
    /**
     * Bumped by open and confirmHandoff. startSession, joinServer, the collectors and peer
     * callbacks capture the value they started with and drop their work once it no longer matches.
     */
    internal val sessionEpoch = AtomicLong(0L)
    /** Incremented for each new peer session. */
    private val peerGeneration = AtomicInteger(0)

    /**
     * Chat and topic of the current session, or null when idle. It is compared by equality in
     * every staleness check and is assigned only under the mutex in open, cancelHandoff and leave.
     */
    internal var identity: VoiceSessionIdentity? = null

    /**
     * Internal so that the collector, watcher and helper classes given this manager can write it
     * too. Writes made with update retry on contention, while writes that assign value directly
     * read and write in two separate steps.
     */
    internal val _ui = MutableStateFlow(AdvancedVoiceSessionUi())
    val ui: StateFlow<AdvancedVoiceSessionUi> = _ui.asStateFlow()

    /** Отправлять ли leave на сервер при teardown. */
    internal var joinedServer = false
    /**
     * The user's or moderator's mute choice. The real microphone state comes from micMuted, which
     * also accounts for push-to-talk.
     */
    private var localMuted = false
    /**
     * Last value reported by the speaking detector. A row shows speaking only when this is true
     * and localMuted is false.
     */
    private var localSpeaking = false
    /**
     * Deafen flag passed to every peer's remote audio. releaseLocalMediaLocked resets it.
     */
    private var localDeafened = false
    /**
     * Mute state saved on deafen and restored on undeafen. Release does not reset it, and the next
     * deafen overwrites it.
     */
    internal var mutedBeforeDeafen = false
    /**
     * Set true only after the camera controller reports a successful start, and cleared by every
     * stop and fail-safe path. It decides whether camera tracks are attached and reported.
     */
    private var localWebcamOn = false
    /**
     * True between a screen track starting in startScreenShare and stopScreenShareLocked or
     * releaseLocalMediaLocked.
     */
    internal var localScreenSharing = false
    /**
     * Starts as true. It survives releases, and ensureLocalAudio applies it to each newly created
     * audio route.
     */
    private var speakerOn = true
    /**
     * Created in ensureLocalAudio and restored and cleared in releaseLocalMediaLocked. While it is
     * null, toggleSpeaker changes only the flag.
     */
    private var audioRoute: VoiceAudioRouteHelper? = null
    /**
     * When true, the microphone opens only while pttHeld is true.
     */
    private var pttMode = false
    /**
     * Reset to false whenever PTT mode changes and on media release, so a stale hold never leaves
     * the microphone open.
     */
    private var pttHeld = false
    /**
     * Set once the microphone track exists. Offers, answers, peer sync and the connected gate all
     * wait for it, and release clears it.
     */
    private var localAudioReady = false
    /**
     * Parent job of all collectors started by bindCollectors. Cancelling it stops every collector
     * at once.
     */
    private var collectorsJob: Job? = null
    /**
     * Per-remote-user volume in percent, 0 to 100. Teardown does not clear it, so a volume set for
     * a user applies again to that user's next peer.
     */
    private val peerVolumes = mutableMapOf<String, Int>()
    /**
     * Remote camera and screen flags and mids per user, merged from roster flags, media-state
     * events and offer mids. resolveWebcamTrack and resolveScreenTrack read it.
     */
    private val remoteMediaStates = mutableMapOf<String, RemoteMediaState>()
    /**
     * Remote video tracks by user. closePeerLocked clears one user's entries and release clears
     * them all.
     */
    internal val remoteVideoRegistry = VoiceRemoteVideoRegistry()
    /**
     * Remote ids with a queueRenegotiateOffer call in progress. Release clears the set.
     */
    private val pendingRenegotiations = mutableSetOf<String>()
    /**
     * At most one pending disconnect-grace job per remote id. It is accessed under synchronized
     * because peer callbacks reach it without the mutex.
     */
    private val peerDisconnectGraceJobs = mutableMapOf<String, Job>()
    /**
     * Counter behind activeJoinAttemptId. Incrementing it and copying the value into
     * activeJoinAttemptId makes every join result, gate call or peer callback from an older
     * attempt stale.
     */
    private val joinAttemptId = AtomicLong(0L)
    @Volatile
    internal var activeJoinAttemptId: Long = 0L

    /**
     * Remote user ids from the last roster or gate call. Peer callbacks reuse it when they run the
     * connected gate, because they carry no roster of their own.
     */
    @Volatile
    private var lastRemoteOtherUserIds: List<String> = emptyList()

    /**
     * Client id from the join ack. It identifies the local row in rosters, and it is null until
     * the ack and again after teardown.
     */
    private var localClientId: String? = null
    /**
     * Microphone track created in ensureLocalAudio and shared by every peer.
     * releaseLocalMediaLocked disables and disposes it.
     */
    private var localAudioTrack: AudioTrack? = null
    /**
     * Audio source behind localAudioTrack, disposed together with it.
     */
    private var audioSource: AudioSource? = null
    /**
     * Current capture-level listener. ensureLocalAudio removes the previous listener before adding
     * a new one, so levels are never counted twice.
     */
    private var levelListener: VoiceCaptureLevelBus.Listener? = null
    /**
     * The detector's callback launches onLocalSpeakingChanged, which runs without taking the
     * mutex.
     */
    private val speakingDetector = VoiceSpeakingDetector { speaking ->
        scope.launch { onLocalSpeakingChanged(speaking) }
    }
    /**
     * Created on the first sound played, so a manager that never joins never builds it.
     */
    private val roomSounds by lazy { VoiceRoomSounds(appContext) }
    /**
     * Built on the first webcam start and reused by later toggles, with its runtime listener wired
     * only once. releaseLocalMediaLocked stops it and sets it to null.
     */
    private var cameraController: VoiceCameraController? = null
    /**
     * Built on the first screen share with a stop callback, reused afterwards, and stopped and
     * cleared on release.
     */
    private var screenShareController: VoiceScreenShareController? = null

    /**
     * While true, onSocketReconnect does nothing. open and confirmHandoff reset it.
     */
    @Volatile
    internal var sessionReplacedTerminal = false

    /**
     * Set when a join is rejected with a handoff conflict, so a socket reconnect does not rejoin
     * on its own. open and confirmHandoff clear it.
     */
    @Volatile
    internal var suppressAutoReconnect = false

    /**
     * Starts as the default list and is replaced by the list parsed from the join ack. Each new
     * peer is built with the value held at creation time, and open resets it.
     */
    @Volatile
    private var iceServers: List<PeerConnection.IceServer> = VoiceIceConfig.defaultIceServers()
    /**
     * Pending connect timeout for the current attempt. cancelConnectTimeoutLocked clears it and
     * scheduleConnectTimeout replaces it.
     */
    private var connectTimeoutJob: Job? = null
    /**
     * Background loop started by startActivityLoop. It is replaced on each successful start and
     * cancelled on teardown.
     */
    private var activityJob: Job? = null
    /**
     * Throttles the capture-level log to at most one line every 1.5 s.
     */
    private var lastLevelLogAtMs: Long = 0L
    /**
     * Throttles peer media-health snapshots to at most one round every 4 s.
     */
    private var lastMediaHealthAtMs: Long = 0L
    /**
     * Set by setMuted and toggleDeafen. Roster mute or deafen flags are ignored for 3 s after it.
     */
    private var lastLocalMicChangeAtMs: Long = 0L
    /**
     * Set by toggleWebcam. An echoed webcamOn=false for the local user is honoured only
     * LOCAL_MEDIA_STATE_GRACE_MS after it.
     */
    private var lastLocalCameraChangeAtMs: Long = 0L
    /**
     * Last watch report as "identityHash|sharerId", so repeated reports for the same session and
     * sharer are skipped.
     */
    private var reportedWatch: String? = null
    /**
     * Previous roster snapshot for sound cues. null means no roster has arrived since the last
     * teardown, so the next one plays the join sound.
     */
    private var soundRoster: Map<String, SoundState>? = null
    /**
     * Set while a webcam start or stop sequence is running. It blocks new toggles, automatic
     * disables from permissions or media state, and disconnect-grace recreation.
     */
    @Volatile
    private var webcamToggleInFlight = false

    /**
     * Reads the screen-quality preference on every access, so a changed setting applies the next
     * time screen encoding is set.
     */
    internal val screenProfile: VoiceScreenProfile
        get() = VoiceScreenProfile.forChoice(VoiceAudioPrefs(appContext).screenQuality, isPremium)

    /** True once the socket status has gone non-Connected since the last connect. */
    @Volatile private var wsDroppedSinceLastConnect = false

    /**
     * Per-user flags compared between roster snapshots to pick a sound cue.
     */
    private data class SoundState(val camera: Boolean, val share: Boolean, val muted: Boolean)

    /**
     * Central writer for the connection state. It applies mutate, forces the connection to
     * newState, skips the write entirely when the current state is in keep, and logs the
     * transition.
     */
    private fun setVoiceUiState(
        newState: AdvancedVoiceConnectionUi,
        source: String,
        keep: Set<AdvancedVoiceConnectionUi> = emptySet(),
        mutate: (AdvancedVoiceSessionUi) -> AdvancedVoiceSessionUi = { it },
    ) {
        // from and next are vars assigned inside update, so the logs below show the values of the
        // attempt that was finally written.
        var from = _ui.value.connection
        var next = _ui.value
        // mutate is applied first and connection is then forced to newState, so a mutate lambda
        // can never change the connection value. A state in keep is left as it is: update checks it
        // and writes in one step, trying again when another write landed in between.
        _ui.update { current ->
            from = current.connection
            // update is inline, so this return leaves setVoiceUiState itself. Nothing is written
            // and none of the logs below run.
            if (from in keep) return
            next = mutate(current)
            if (next.connection != newState) {
                next = next.copy(connection = newState)
            }
            next
        }
        // Logged after the write. from is the value seen by the successful update, not the value
        // read before it.
        VoiceTopicDiag.log(
            "ADV_VOICE_UI_STATE",
            "from=$from to=${next.connection} source=$source attemptId=$activeJoinAttemptId",
        )
        VoiceTopicDiag.log(
            "ADV_VOICE_TRACE_09_UI_STATE_WRITE",
            "attemptId=$activeJoinAttemptId from=$from to=${next.connection} source=$source",
        )
        // Logged only on a real transition into Connected, not on repeated Connected writes.
        if (next.connection == AdvancedVoiceConnectionUi.Connected &&
            from != AdvancedVoiceConnectionUi.Connected
        ) {
            VoiceTopicDiag.log(
                "ADV_VOICE_TRACE_10_CONNECTED",
                "attemptId=$activeJoinAttemptId source=$source",
            )
        }
    }

    /**
     * True when at least one open peer passes VoiceConnectedGate.isPeerMediaReady. The check
     * combines peer connection state, the presence of a remote audio track, ICE CONNECTED or
     * COMPLETED, and the last inbound audio byte count.
     */
    private fun anyPeerMediaReady(): Boolean =
        peers.values().any { p ->
            !p.isClosed &&
                VoiceConnectedGate.isPeerMediaReady(
                    p.pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED,
                    p.hasRemoteAudioTrack,
                    p.pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED ||
                        p.pc.iceConnectionState() == PeerConnection.IceConnectionState.COMPLETED,
                    p.lastInboundAudioBytes,
                )
        }

    /**
     * Runs on the scope without the mutex, fed by the speaking detector, and updates the local row
     * and the server speaking flag.
     */
    internal fun onLocalSpeakingChanged(speaking: Boolean) {
        // An unchanged value still re-patches the UI, so the local row picks up a mute change made
        // since the last detector call.
        if (localSpeaking == speaking) {
            patchLocalSpeakingInUi(speaking)
            return
        }
        localSpeaking = speaking
        val id = identity
        VoiceTopicDiag.log(
            "ADV_VOICE_LOCAL_SPEAKING_CHANGE",
            "from=${!speaking} to=$speaking sessionKey=${localClientId ?: "pending"}",
        )
        ensureLocalParticipantRow()
        patchLocalSpeakingInUi(speaking)
        VoiceTopicDiag.log(
            "ADV_VOICE_LOCAL_PARTICIPANT_PATCH",
            "sessionKey=${localClientId ?: meUserId} speaking=${speaking && !localMuted}",
        )
        logLocalUiParticipantState()
        // Server speaking events go out only after a successful join. While muted, only false is
        // sent: speaking=true from a muted microphone never reaches the server, while a fall to
        // false still clears any earlier true.
        if (id != null && joinedServer) {
            if (!localMuted) {
                VoiceTopicDiag.log(
                    "ADV_VOICE_SPEAKING_EMIT",
                    "speaking=$speaking chatId=${id.chatId} topicId=${id.topicId} clientId=$localClientId",
                )
                realtime.emitVoiceSpeaking(id.chatId, id.topicId, speaking)
            } else if (!speaking) {
                VoiceTopicDiag.log(
                    "ADV_VOICE_SPEAKING_EMIT",
                    "speaking=false chatId=${id.chatId} topicId=${id.topicId} clientId=$localClientId",
                )
                realtime.emitVoiceSpeaking(id.chatId, id.topicId, false)
            }
        }
    }

    /**
     * Validates the ids synchronously and does the rest on the scope under the mutex.
     */
    fun open(chatId: String, topicId: String) {
        val nextIdentity = VoiceSessionIdentity.of(chatId, topicId)
        // Invalid ids replace the whole UI with an Error state but leave identity and any running
        // session untouched.
        if (nextIdentity == null) {
            _ui.value = AdvancedVoiceSessionUi(
                connection = AdvancedVoiceConnectionUi.Error,
                errorMessage = "Некорректные идентификаторы темы",
            )
            return
        }
        VoiceTopicDiag.log(
            "ADV_VOICE_OPEN",
            "chatId=${nextIdentity.chatId} topicId=${nextIdentity.topicId}",
        )
        VoiceTopicDiag.log("ADV_VOICE_BUILD", "ADV_VOICE_QA_BUILD_V8_2")
        VoiceIceConfig.logSanitized("default_open", iceServers)
        // Under the mutex the previous session is torn down before the epoch is bumped. An
        // in-flight startSession for the old room then sees the epoch change and returns.
        scope.launch {
            mutex.withLock {
                // A leave is sent only when the previous session actually joined the server.
                teardownLocked("switch", emitLeave = joinedServer)
                identity = nextIdentity
                sessionEpoch.incrementAndGet()
                joinedServer = false
                localMuted = false
                localAudioReady = false
                iceServers = VoiceIceConfig.defaultIceServers()
                lastRemoteOtherUserIds = emptyList()
                sessionReplacedTerminal = false
                suppressAutoReconnect = false
                // The mutate lambda returns a fresh UI object, dropping the previous room's
                // participants, flags and notices.
                setVoiceUiState(AdvancedVoiceConnectionUi.Connecting, "open") {
                    AdvancedVoiceSessionUi(
                        connection = AdvancedVoiceConnectionUi.Connecting,
                        statusText = "Подключение…",
                        chatId = nextIdentity.chatId,
                        topicId = nextIdentity.topicId,
                    )
                }
            }
            // Called outside the lock because startSession takes the mutex itself, directly and
            // through flushPendingOffers, and the mutex is not reentrant.
            startSession(nextIdentity, replaceExisting = false)
        }
    }

    // In push-to-talk mode the mic stays closed while the key is not held.
    private fun micMuted(): Boolean = localMuted || (pttMode && !pttHeld)

    /**
     * A grant starts a new attempt for the current identity without bumping the epoch. The new
     * attempt id alone makes results of any earlier attempt stale.
     */
    fun onPermissionResult(granted: Boolean) {
        if (granted) {
            VoiceTopicDiag.log("ADV_VOICE_PERMISSION_GRANTED")
            val id = identity ?: return
            scope.launch {
                startSession(id = id, replaceExisting = false)
            }
        } else {
            VoiceTopicDiag.log("ADV_VOICE_PERMISSION_DENIED")
            // A denial changes only connection, status and error. Identity and any partial session
            // stay as they are.
            _ui.value = _ui.value.copy(
                connection = AdvancedVoiceConnectionUi.Error,
                statusText = "Нет микрофона",
                errorMessage = "Нужен доступ к микрофону для голосового канала. Разрешите RECORD_AUDIO в настройках приложения.",
            )
        }
    }

    /**
     * Only the connection and status are replaced, so the participants and room info already shown
     * remain.
     */
    fun markRequestingPermission() {
        VoiceTopicDiag.log("ADV_VOICE_PERMISSION_REQUEST")
        _ui.value = _ui.value.copy(
            connection = AdvancedVoiceConnectionUi.RequestingPermission,
            statusText = "Запрос микрофона…",
        )
    }

    /**
     * Records the change time, applies mute to the track, detector and UI, then plays a sound and
     * tells the server only if a session identity exists. Muting also sends speaking=false.
     */
    fun setMuted(muted: Boolean) {
        scope.launch {
            mutex.withLock {
                lastLocalMicChangeAtMs = System.currentTimeMillis()
                applyLocalMuteLocked(muted)
                // Without an identity the local mute is still applied. return@launch ends the
                // coroutine, and withLock releases the lock on the way out.
                val id = identity ?: return@launch
                roomSounds.play(if (muted) "micOff" else "micOn")
                VoiceTopicDiag.log("ADV_VOICE_MUTE", "muted=$muted")
                realtime.emitVoiceMute(id.chatId, id.topicId, muted) { ack ->
                    if (!muted && ack is VoiceSimpleAckResult.Rejected) {
                        scope.launch { applyMuteRejected(ack) }
                    }
                }
                if (muted) {
                    realtime.emitVoiceSpeaking(id.chatId, id.topicId, false)
                }
                _ui.value = _ui.value.copy(
                    muted = muted,
                    participants = _ui.value.participants.map { p ->
                        if (p.isLocalSession) {
                            p.copy(
                                muted = muted,
                                speaking = if (muted) false else p.speaking,
                            )
                        } else {
                            p
                        }
                    },
                )
            }
        }
    }

    /**
     * When deafened and muted, unmuting goes through undeafen, which restores the mute state saved
     * before deafening. For example, with mutedBeforeDeafen=false, toggleMute undeafens and
     * unmutes in one step.
     */
    fun toggleMute() {
        if (_ui.value.deafened && _ui.value.muted) {
            toggleDeafen()
            return
        }
        setMuted(!_ui.value.muted)
    }

    /**
     * The track is enabled from micMuted rather than from muted, so in PTT mode an unmuted but
     * unheld microphone stays silent. The detector gets the same value, and muting clears
     * localSpeaking.
     */
    internal fun applyLocalMuteLocked(muted: Boolean) {
        localMuted = muted
        // A failure from the track is swallowed so the detector and UI are still updated.
        runCatching {
            localAudioTrack?.setEnabled(!micMuted())
        }
        speakingDetector.setMuted(micMuted())
        if (muted) {
            localSpeaking = false
        }
        _ui.value = _ui.value.copy(
            muted = muted,
            participants = _ui.value.participants.map { p ->
                if (p.isLocalSession) {
                    p.copy(
                        muted = muted,
                        speaking = if (muted) false else p.speaking,
                    )
                } else {
                    p
                }
            },
        )
    }

    /**
     * Deafening saves the current mute and forces mute. Undeafening restores the saved mute and,
     * once the server accepts the undeafen, re-sends that mute. For example, unmuted then deafen
     * gives muted=true, and undeafen gives muted=false with the emits deafen=false followed by
     * mute=false.
     */
    fun toggleDeafen() {
        scope.launch {
            mutex.withLock {
                val nextDeafened = !localDeafened
                lastLocalMicChangeAtMs = System.currentTimeMillis()
                roomSounds.play(if (nextDeafened) "soundOff" else "soundOn")

                if (nextDeafened) {
                    mutedBeforeDeafen = localMuted
                    applyDeafenLocked(true)
                    applyLocalMuteLocked(true)
                } else {
                    applyDeafenLocked(false)
                    applyLocalMuteLocked(mutedBeforeDeafen)
                }

                // Local state has already changed here, so without an identity the toggle stays
                // local only.
                val id = identity ?: return@launch
                if (nextDeafened) {
                    realtime.emitVoiceDeafen(id.chatId, id.topicId, true)
                } else {
                    // Copied into a local because the ack lambda can run after mutedBeforeDeafen
                    // has changed again.
                    val targetMuted = mutedBeforeDeafen
                    realtime.emitVoiceDeafen(id.chatId, id.topicId, false) { ack ->
                        if (ack is VoiceSimpleAckResult.Rejected) {
                            scope.launch { restoreDeafenRejected(ack, targetMuted) }
                        } else {
                            realtime.emitVoiceMute(id.chatId, id.topicId, targetMuted) { muteAck ->
                                if (!targetMuted && muteAck is VoiceSimpleAckResult.Rejected) {
                                    scope.launch { applyMuteRejected(muteAck) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a moderator action under the mutex. Release events are checked first, so a released
     * event is never treated as a new restriction.
     */
    internal suspend fun applyVoiceForced(event: VoiceForcedEvent) {
        mutex.withLock {
            when {
                // Releasing the mute only shows a notice. The microphone stays muted until the
                // user turns it on.
                event.released == "unmute" -> {
                    showNotice("Модератор разрешил вам говорить. Включите микрофон, когда будете готовы")
                }
                event.released == "undeafen" -> {
                    // Releasing the deafen restores remote audio but does not unmute, so mute
                    // stays as the moderator left it.
                    applyDeafenLocked(false)
                    showNotice("Модератор вернул вам звук")
                }
                event.deafened -> {
                    // Saves the mute only when not already deafened, so a repeated forced deafen
                    // does not overwrite the saved state with the forced mute.
                    if (!localDeafened) mutedBeforeDeafen = localMuted
                    applyDeafenLocked(true)
                    applyLocalMuteLocked(true)
                    showNotice("Модератор отключил вам звук")
                }
                event.muted -> {
                    applyLocalMuteLocked(true)
                    val reason = if (event.reason == "chat_mute") {
                        "Вам запрещено говорить в этом чате"
                    } else {
                        "Модератор выключил вам микрофон"
                    }
                    showNotice(reason)
                }
            }
        }
    }

    /**
     * Sets the flag, re-applies remote audio to every open peer, then updates the UI.
     */
    internal fun applyDeafenLocked(deafened: Boolean) {
        localDeafened = deafened
        applyRemoteAudioAllLocked()
        _ui.value = _ui.value.copy(deafened = deafened)
    }

    private fun applyRemoteAudioAllLocked() {
        peers.values().forEach { session ->
            if (!session.isClosed) {
                applyRemoteAudioLocked(session)
            }
        }
    }

    /**
     * Applies the stored volume, or 100 % when none is stored, together with the deafen flag.
     * Deafening and volume changes therefore both go through the same call.
     */
    internal fun applyRemoteAudioLocked(session: AdvancedVoicePeerSession) {
        // Per-peer volume is a percentage, defaulting to 100; for example 35 becomes a gain of
        // 0.35.
        val volume = (peerVolumes[session.remoteUserId] ?: 100).toDouble() / 100.0
        session.setRemoteAudio(volume, localDeafened)
    }

    /**
     * Report which screen share is being watched. Repeated calls for the same
     * session and sharer are skipped.
     */
    fun reportWatchedShare(sharerId: String?) {
        // The key uses the identity object's hash code, so a new session object resets the dedupe
        // even for the same sharer. Without a session nothing is sent.
        val id = identity ?: return
        val key = "${System.identityHashCode(id)}|${sharerId ?: ""}"
        if (key == reportedWatch) return
        reportedWatch = key
        realtime.emitVoiceWatch(id.chatId, id.topicId, sharerId)
    }

    /**
     * Normalizes the id and clamps the percent before storing it, so 150 becomes 100 and -5
     * becomes 0. An open peer for the user gets the new volume at once, and the UI gets a copy of
     * the whole map.
     */
    fun setPeerVolume(userId: String, percent: Int) {
        val id = VoiceNegotiation.normalizeId(userId)
        val value = percent.coerceIn(0, 100)
        scope.launch {
            mutex.withLock {
                peerVolumes[id] = value
                peers[id]?.takeIf { !it.isClosed }?.let { session -> applyRemoteAudioLocked(session) }
                _ui.value = _ui.value.copy(volumes = peerVolumes.toMap())
            }
        }
    }

    /**
     * The room's PTT permission is checked only when enabling. Re-applying mute afterwards closes
     * or reopens the microphone at once to match the new mode.
     */
    fun setPttMode(enabled: Boolean) {
        if (enabled && !_ui.value.room.canPtt) {
            showNotice("Рация в этой комнате доступна только модераторам")
            return
        }
        scope.launch {
            mutex.withLock {
                pttMode = enabled
                pttHeld = false
                applyLocalMuteLocked(localMuted)
                _ui.value = _ui.value.copy(pttMode = enabled, pttHeld = false)
            }
        }
    }

    /**
     * Ignored unless PTT mode is on. The cue plays only on a real change, and re-applying mute
     * opens or closes the track.
     */
    fun setPttHeld(held: Boolean) {
        scope.launch {
            mutex.withLock {
                if (!pttMode) return@withLock
                if (pttHeld != held) {
                    roomSounds.play(if (held) "pttOn" else "pttOff")
                }
                pttHeld = held
                applyLocalMuteLocked(localMuted)
                _ui.value = _ui.value.copy(pttHeld = held)
            }
        }
    }

    /**
     * Flips the flag and applies it to the route if one exists. Otherwise ensureLocalAudio applies
     * the flag when the route is created.
     */
    fun toggleSpeaker() {
        scope.launch {
            mutex.withLock {
                speakerOn = !speakerOn
                audioRoute?.setSpeakerOn(speakerOn)
                _ui.value = _ui.value.copy(speakerOn = speakerOn)
            }
        }
    }

    /**
     * Without a session nothing is sent. The ack maps to a notice: Ok is silent, a rejection shows
     * its error or the permission text, and any other result shows a connection notice.
     */
    fun moderate(targetUserId: String, action: String) {
        val id = identity ?: return
        realtime.emitVoiceModerate(
            chatId = id.chatId,
            topicId = id.topicId,
            targetUserId = targetUserId,
            action = action
        ) { result ->
            when (result) {
                VoiceSimpleAckResult.Ok -> Unit
                is VoiceSimpleAckResult.Rejected -> {
                    val message = when (result.code) {
                        "PERMISSION_DENIED" -> "Недостаточно прав для этого действия"
                        else -> result.error
                    }
                    showNotice(message)
                }
                else -> showNotice("Нет соединения с сервером")
            }
        }
    }

    /**
     * onResult gets null when there is no session, the call fails, or the reply lacks a bans
     * array, and a list, possibly empty, otherwise. Entries without userId are skipped, and a
     * blank or literal "null" name falls back to the user id.
     */
    fun loadRoomBans(onResult: (List<VoiceRoomBan>?) -> Unit) {
        val id = identity
        if (id == null) {
            onResult(null)
            return
        }
        realtime.emitDmCall(
            "voice:bans",
            JSONObject()
                .put("chatId", id.chatId)
                .put("topicId", id.topicId)
        ) { res ->
            val bans = if (res != null && res.optBoolean("ok")) {
                res.optJSONArray("bans")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        val o = arr.optJSONObject(i) ?: return@mapNotNull null
                        val userId = o.optString("userId")
                        if (userId.isBlank()) return@mapNotNull null
                        VoiceRoomBan(userId, o.optString("name").takeIf { it.isNotBlank() && it != "null" } ?: userId)
                    }
                }
            } else null
            onResult(bans)
        }
    }

    /**
     * onDone(false) when there is no session or the reply is missing or not ok.
     */
    fun liftRoomBan(userId: String, onDone: (Boolean) -> Unit) {
        val id = identity
        if (id == null) {
            onDone(false)
            return
        }
        realtime.emitDmCall(
            "voice:unban",
            JSONObject()
                .put("chatId", id.chatId)
                .put("topicId", id.topicId)
                .put("targetUserId", userId)
        ) { res -> onDone(res != null && res.optBoolean("ok")) }
    }

    /**
     * Replaces any notice already showing. dismissNotice clears it.
     */
    fun showNotice(message: String) {
        _ui.value = _ui.value.copy(notice = message)
    }

    fun dismissNotice() {
        _ui.value = _ui.value.copy(notice = null)
    }

    // ---- Room settings -------------------------------------------------
    suspend fun saveRoomSettings(
        title: String,
        userLimit: Int,
        permissions: VoiceRoomPermissions
    ): String? {
        // Returns an error text, or null on success, in which case the room info is reloaded for
        // the same identity.
        val id = identity ?: return "Комната закрыта"
        val repository = roomRepository ?: return "Настройки недоступны"
        val error = repository.saveSettings(
            id.chatId,
            id.topicId,
            title,
            userLimit,
            permissions
        )
        if (error == null) refreshRoomInfo(id)
        return error
    }

    /**
     * Loads room info outside the mutex, re-checks the identity so a reply for a previous room is
     * dropped, then rewrites the room block and events under the lock and enforces the
     * permissions.
     */
    internal suspend fun refreshRoomInfo(id: VoiceSessionIdentity) {
        val repository = roomRepository ?: return
        val info = repository.load(id.chatId, id.topicId) ?: return
        if (identity != id) return
        mutex.withLock {
            // Room events are shown only when the room's permissions allow them. Otherwise the
            // list is emptied.
            _ui.update { it.copy(
                room = VoiceRoomUi(
                    isOwner = info.role == "owner",
                    canModerate = info.canModerate,
                    canMuteKick = info.canMuteKick,
                    canSpeak = info.canSpeak,
                    canPtt = info.canPtt,
                    permissions = info.permissions,
                    title = info.title,
                    userLimit = info.userLimit,
                    canEditSettings = info.canEditSettings
                ),
                events = if (info.permissions.showVoiceEvents) info.events else emptyList()
            ) }
            // When speaking is no longer allowed, the microphone is muted locally and the server
            // is told. Nothing here unmutes when the permission returns.
            if (!info.canSpeak && !localMuted) {
                applyLocalMuteLocked(true)
                realtime.emitVoiceMute(id.chatId, id.topicId, true)
            }
            enforceRoomPermissionsLocked(id)
        }
    }

    /**
     * Runtime guard for permission changes made while already connected:
     * stops screen sharing or the webcam when the room no longer allows them.
     */
    internal fun enforceRoomPermissionsLocked(id: VoiceSessionIdentity) {
        // Called with the mutex held. The stops are launched as new coroutines because both take
        // the mutex and would deadlock here, so they run only after the caller releases it.
        val room = _ui.value.room
        if (localScreenSharing && !room.canUseScreenShare) {
            scope.launch {
                stopScreenShareAfterRefusal(
                    id,
                    "Демонстрацию экрана в этой комнате могут включать только модераторы"
                )
            }
        }
        // Skipped while a webcam toggle is already in flight.
        if (
            localWebcamOn &&
            !room.canUseCamera &&
            !webcamToggleInFlight
        ) {
            scope.launch {
                failSafeDisableWebcam(
                    "room_permission",
                    "Камеру в этой комнате могут включать только модераторы"
                )
            }
        }
    }

    /**
     * The stop steps run only if sharing is still on, but the notice is shown in either case.
     */
    internal suspend fun stopScreenShareAfterRefusal(
        id: VoiceSessionIdentity,
        message: String
    ) {
        mutex.withLock {
            if (localScreenSharing) {
                stopScreenShareLocked()
                renegotiateAllPeersLocked()
                emitLocalMediaStateLocked(id)
            }
        }
        showNotice(message)
    }

    // ---- Webcam --------------------------------------------------------
    fun isWebcamOn(): Boolean = localWebcamOn

    fun isScreenSharing(): Boolean = localScreenSharing

    fun switchCamera() {
        // Does nothing before the first webcam start, since the controller is created lazily.
        cameraController?.switchCamera { front -> _ui.update { it.copy(localCameraFront = front) } }
    }

    // Starts or stops the local camera, attaches or detaches its video on every peer
    // and reports the outcome to the UI.
    fun toggleWebcam(): Boolean {
        // Returns true when a start succeeded or a stop was launched. The start path calls
        // controller.start on the caller's thread, while attaching to peers and stopping happen
        // later on the scope.
        val id = identity ?: return false
        lastLocalCameraChangeAtMs = System.currentTimeMillis()
        // Room permission is checked only when turning the camera on. Turning it off is always
        // allowed.
        if (!localWebcamOn && !_ui.value.room.canUseCamera) {
            showNotice("Камеру в этой комнате могут включать только модераторы")
            return false
        }
        // A second toggle while a start or stop is running is refused and recorded.
        if (webcamToggleInFlight) {
            LorroliaCrashRecorder.recordCameraEvent("TOGGLE_REJECTED in_flight")
            return false
        }
        if (!localWebcamOn) {
            // For a start, the flag covers only the synchronous controller start. The finally
            // clause clears it before the attach coroutine launched below runs.
            webcamToggleInFlight = true
            return try {
                val pcf = VoicePeerConnectionFactoryHolder.get(appContext)
                val controller =
                    cameraController ?: VoiceCameraController(appContext, pcf).also {
                        cameraController = it
                        it.setRuntimeListener(object : VoiceCameraController.RuntimeListener { override fun onCameraRuntimeFailure(reason: String) {
                            // Geometry and dead-stream failures disable the webcam with a message.
                            // user_stop and unknown reasons are ignored here.
                            when (reason) {
                                "user_stop" -> Unit
                                "camera_geometry_unknown",
                                "camera_geometry_invalid",
                                "camera_stream_dead",
                                -> scope.launch {
                                    failSafeDisableWebcam(
                                        reason = reason,
                                        userMessage = if (reason == "camera_stream_dead") {
                                            "Камера перестала отдавать кадры и выключена"
                                        } else {
                                            "Камера вернула неверный кадр и выключена"
                                        },
                                    )
                                }
                                else -> Unit
                            }
                        } })
                    }
                when (val start = controller.start()) {
                    is VoiceCameraController.StartResult.Failure -> {
                        // A failed start leaves the camera off and shows the controller's reason
                        // as the local camera error.
                        localWebcamOn = false
                        _ui.value = _ui.value.copy(
                            webcamOn = false,
                            localCameraError = start.reason,
                        )
                        VoiceTopicDiag.log("VOICE_VIDEO", "webcam start fail=${start.reason}")
                        LorroliaCrashRecorder.recordCameraEvent("TOGGLE_START_FAIL ${start.reason}")
                        false
                    }
                    is VoiceCameraController.StartResult.Success -> {
                        val video = start.track
                        localWebcamOn = true
                        VoiceVideoDiag.log("CAPTURE", "CAMERA_START trackId=${video.id()}")
                        VoiceVideoDiag.trackIdentity("controller", video)
                        VoiceTopicDiag.log("VOICE_VIDEO", "webcam on trackId=${video.id()}")
                        LorroliaCrashRecorder.recordCameraEvent("ATTACH_TO_PEERS_BEGIN")
                        // The UI shows the camera as on before peers have the track. The coroutine
                        // below attaches it and renegotiates.
                        _ui.value = _ui.value.copy(
                            webcamOn = true,
                            localCameraFront = controller.frontFacing,
                            localCameraError = null,
                        )
                        scope.launch {
                            try {
                                mutex.withLock {
                                    // Audio sender state is logged before and after attaching
                                    // video, so the two snapshots can be compared.
                                    peers.values.forEach { peer ->
                                        if (!peer.isClosed) {
                                            runCatching { peer.logMediaSnapshot("AUDIO_BEFORE_CAMERA") }
                                        }
                                    }
                                    attachActiveVideoToAllPeersLocked()
                                    // After video senders change, each open peer is asked to keep
                                    // the microphone track intact with the current mute state.
                                    localAudioTrack?.let { audio ->
                                        peers.values.forEach { peer ->
                                            if (!peer.isClosed) {
                                                runCatching {
                                                    peer.ensureLocalAudioIntact(audio, micMuted())
                                                    peer.logMediaSnapshot("AUDIO_AFTER_CAMERA")
                                                }
                                            }
                                        }
                                    }
                                    // Renegotiation and the media-state emit each have their own
                                    // guard, so a failure in one does not stop the UI refresh.
                                    runCatching { renegotiateAllPeersLocked() }
                                    runCatching { emitLocalMediaStateLocked(id) }
                                    refreshParticipantsVideoUiLocked()
                                    val localParticipant = _ui.value.participants.firstOrNull { it.isLocalSession }
                                    val participantTrack = localParticipant?.webcamVideoTrack
                                    VoiceVideoDiag.trackIdentity("participant.local", participantTrack)
                                    VoiceVideoDiag.log(
                                        "TRACK",
                                        "sameObject=${participantTrack === video} controllerFrames=${controller.localProbeFrames()}",
                                    )
                                }
                                LorroliaCrashRecorder.recordCameraEvent("ATTACH_TO_PEERS_DONE")
                                // Runs after the lock is released because a failed first frame
                                // calls failSafeDisableWebcam, which takes the mutex.
                                watchLocalCameraCaptureHints()
                            } catch (t: Throwable) {
                                LorroliaCrashRecorder.recordCameraEvent("ATTACH_OR_WATCH_THROW ${t.message}")
                                VoiceTopicDiag.log("VOICE_VIDEO", "webcam post-start fail=${t.message}")
                                // Any throw from attaching or watching turns the camera fully off
                                // through the fail-safe path.
                                failSafeDisableWebcam(
                                    reason = t.message ?: "attach_failed",
                                    userMessage = "Не удалось включить камеру",
                                )
                            }
                        }
                        true
                    }
                }
            } catch (t: Throwable) {
                // A throw during start stops the controller and leaves the camera off with the
                // message as error.
                VoiceTopicDiag.log("VOICE_VIDEO", "webcam start fail=${t.message}")
                LorroliaCrashRecorder.recordCameraEvent("TOGGLE_THROW ${t.message}")
                localWebcamOn = false
                runCatching { cameraController?.stop() }
                _ui.value = _ui.value.copy(
                    webcamOn = false,
                    localCameraError = t.message ?: "camera_start_failed",
                )
                false
            } finally {
                webcamToggleInFlight = false
            }
        }
        // For a stop, the flag stays set until the launched stop sequence finishes in its finally
        // clause.
        webcamToggleInFlight = true
        // Numbers this stop so its log lines can be matched.
        val cameraStopOp = VoiceLifecycleDiag.nextCameraStopOp()
        scope.launch {
            try {
                VoiceLifecycleDiag.log(
                    event = "CAMERA_OFF_REQUEST",
                    reason = "user_toggle",
                    topicId = identity?.topicId,
                    cameraState = cameraController?.getState()?.name,
                    voiceSessionState = _ui.value.connection.name,
                    socketConnected = realtime.connectionState.value == RealtimeConnectionState.Connected,
                    peerCount = peers.size,
                    cameraStopOp = cameraStopOp,
                )
                // First locked phase: mark the camera off, detach camera senders from every open
                // peer, and refresh the UI. The capturer keeps running until the second phase.
                mutex.withLock {
                    localWebcamOn = false
                    VoiceVideoDiag.log("CAPTURE", "CAMERA_STOP_BEGIN op=$cameraStopOp")
                    VoiceLifecycleDiag.log(
                        event = "VIDEO_SENDERS_DETACH_BEGIN",
                        topicId = identity?.topicId,
                        cameraState = "STOPPING",
                        voiceSessionState = _ui.value.connection.name,
                        peerCount = peers.size,
                        cameraStopOp = cameraStopOp,
                    )
                    clearVideoOnAllPeersLocked()
                    VoiceLifecycleDiag.log(
                        event = "VIDEO_SENDERS_DETACH_END",
                        topicId = identity?.topicId,
                        cameraStopOp = cameraStopOp,
                    )
                    refreshParticipantsVideoUiLocked()
                    _ui.value = _ui.value.copy(
                        webcamOn = false,
                        localCameraError = null,
                    )
                }
                // toggleWebcamEmpty runs on the main thread between the two locked phases, while
                // the mutex is not held.
                withContext(Dispatchers.Main.immediate) {
                    toggleWebcamEmpty()
                }
                delay(48L)
                // Second locked phase, after the pause: stop the capturer, then renegotiate, send
                // the off media state and re-assert the microphone on each peer.
                mutex.withLock {
                    VoiceLifecycleDiag.log(
                        event = "CAMERA_CAPTURE_STOP_BEGIN",
                        topicId = identity?.topicId,
                        cameraStopOp = cameraStopOp,
                    )
                    VoiceVideoDiag.log("CAPTURE", "CAMERA_STOP_CAPTURER op=$cameraStopOp")
                    cameraController?.stop()
                    val ctrlState = cameraController?.getState()?.name ?: "OFF"
                    VoiceLifecycleDiag.log(
                        event = "CAMERA_CAPTURE_STOP_END",
                        topicId = identity?.topicId,
                        cameraState = ctrlState,
                        cameraStopOp = cameraStopOp,
                    )
                    VoiceLifecycleDiag.log(
                        event = "VIDEO_RESOURCES_DISPOSED",
                        topicId = identity?.topicId,
                        cameraStopOp = cameraStopOp,
                    )
                    // identity is read again because it may have changed while the lock was
                    // released between phases.
                    val idNow = identity
                    if (idNow != null) {
                        runCatching { renegotiateAllPeersLocked() }
                        runCatching { emitLocalMediaStateLocked(idNow) }
                        VoiceLifecycleDiag.log(
                            event = "MEDIA_STATE_FALSE_SENT",
                            topicId = idNow.topicId,
                            cameraStopOp = cameraStopOp,
                        )
                    }
                    localAudioTrack?.let { audio ->
                        peers.values.forEach { peer ->
                            if (!peer.isClosed) {
                                runCatching { peer.ensureLocalAudioIntact(audio, micMuted()) }
                            }
                        }
                    }
                    VoiceVideoDiag.log("CAPTURE", "CAMERA_STOP_COMPLETE op=$cameraStopOp")
                    VoiceLifecycleDiag.log(
                        event = "CAMERA_OFF_COMPLETE",
                        reason = "user_toggle",
                        topicId = identity?.topicId,
                        cameraState = "OFF",
                        voiceSessionState = _ui.value.connection.name,
                        socketConnected = realtime.connectionState.value == RealtimeConnectionState.Connected,
                        peerCount = peers.size,
                        cameraStopOp = cameraStopOp,
                    )
                }
            } catch (t: Throwable) {
                LorroliaCrashRecorder.recordCameraEvent("TOGGLE_STOP_THROW ${t.message}")
                VoiceTopicDiag.log("VOICE_VIDEO", "webcam stop fail=${t.message}")
                // On a throw the capturer is still stopped. The UI and peers keep whatever the
                // earlier steps had already set.
                runCatching { cameraController?.stop() }
            } finally {
                webcamToggleInFlight = false
            }
        }
        VoiceTopicDiag.log("VOICE_VIDEO", "webcam off")
        return true
    }

    fun dismissCameraUserMessage() {
        _ui.value = _ui.value.copy(
            cameraUserMessage = null,
        )
    }

    /**
     * Собирает текст диагностики видео: исходящая статистика, параметры отправителей
     * и состояние звонка; результат также кладётся в кэш.
     */
    suspend fun collectVideoQualityDiagText(): String {
        // Uses the first open peer only. With no peer, stats are null and sender parameters are
        // collected from a null connection.
        val pc = peers.values.firstOrNull { !it.isClosed } ?.pc
        val videoTrack = cameraController?.getVideoTrack()
        // Suspends until the stats callback fires. There is no timeout here.
        val report = if (pc != null) awaitPcStats(pc) else null
        val outbound = if (report != null) {
            VoiceVideoQualityDiag.parseOutboundStats(report, System.currentTimeMillis())
        } else {
            null
        }
        val senders = VoiceVideoQualityDiag.collectSenderParams(pc)
        val diagSnapshot = VoiceVideoQualityDiag.snapshotFrom(
            trackEnabled = videoTrack?.enabled(),
            trackState =videoTrack?.state()?.name,
            senderEncodings = senders,
            outbound = outbound,
            voiceConnected = _ui.value.connection == AdvancedVoiceConnectionUi.Connected,
            audioTrackEnabled = localAudioTrack?.enabled(),
            webcamOn = localWebcamOn,
            screenSharing = localScreenSharing,
        )
        val lifecycle = VoiceLifecycleDiag.toCopyableText(
            voiceConnected =
                _ui.value.connection == AdvancedVoiceConnectionUi.Connected ||
                    _ui.value.connection == AdvancedVoiceConnectionUi.Reconnecting,
            socketConnected = realtime.connectionState.value == RealtimeConnectionState.Connected,
            topicId = identity?.topicId,
            peerCount = peers.size,
            cameraState = cameraController?.getState()?.name ?: if (localWebcamOn) "ON?" else "OFF",
            cameraTrackPresent = videoTrack != null,
            audioTrackPresent = localAudioTrack != null,
        )
        // The combined text is also cached for later copying.
        val text = diagSnapshot.toCopyableText() + "\n" + lifecycle
        VoiceVideoQualityDiagCache.put(text)
        return text
    }

    /**
     * Resumes with the delivered report, or with null if getStats throws. The isActive checks
     * prevent a resume after cancellation or a second resume.
     */
    private suspend fun awaitPcStats(pc: PeerConnection): RTCStatsReport? =
        suspendCancellableCoroutine { cont ->
            runCatching {
                pc.getStats(
                    object : RTCStatsCollectorCallback {
                        override fun onStatsDelivered(report: RTCStatsReport) {
                            if (cont.isActive) cont.resume(report)
                        }
                    }
                )
            }.onFailure {
                if (cont.isActive) cont.resume(null)
            }
        }

    /**
     * Logs the failure and disables the camera. Reasons containing "freez" in any case get the
     * not-responding message, and all others get the generic start message.
     */
    internal suspend fun onCameraRuntimeFailure(reason: String) {
        LorroliaCrashRecorder.recordCameraEvent("RUNTIME_FAIL $reason")
        VoiceLifecycleDiag.log(
            "CAMERA_ERROR",
            reason,
            identity?.topicId,
            cameraController?.getState()?.name,
            _ui.value.connection.name,
            peerCount = peers.size,
        )
        failSafeDisableWebcam(
            reason = reason,
            userMessage =
                if (reason.contains("freez", ignoreCase = true)) {
                    "Камера перестала отвечать"
                } else {
                    "Не удалось включить камеру"
                },
        )
    }

    /**
     * Full fail-safe camera shutdown under the mutex. Every step that touches peers or the
     * controller has its own guard, so one failure does not skip the rest.
     */
    internal suspend fun failSafeDisableWebcam(reason: String, userMessage: String) {
        mutex.withLock {
            // Already off with no track left: only the message and flag are set, and no peers or
            // server are touched.
            if (!localWebcamOn && cameraController?.getVideoTrack() == null) {
                _ui.value = _ui.value.copy(
                    webcamOn = false,
                    cameraUserMessage = userMessage,
                )
                return
            }
            localWebcamOn = false
            LorroliaCrashRecorder.recordCameraEvent("FAILSAFE_DISABLE reason=$reason")
            // Senders are detached before the capturer is stopped, and each open peer is then
            // asked to keep its microphone track.
            runCatching { clearVideoOnAllPeersLocked() }
            refreshParticipantsVideoUiLocked()
            runCatching { cameraController?.stop() }
            val id = identity
            if (id != null) {
                runCatching { renegotiateAllPeersLocked() }
                runCatching { emitLocalMediaStateLocked(id) }
            }
            localAudioTrack?.let { audio ->
                peers.values.forEach { peer ->
                    if (!peer.isClosed) runCatching { peer.ensureLocalAudioIntact(audio, micMuted()) }
                }
            }
            refreshParticipantsVideoUiLocked()
            _ui.value = _ui.value.copy(
                webcamOn = false,
                cameraUserMessage = userMessage,
            )
        }
    }

    /**
     * Poll [VoiceCameraController] until the first frame is seen or a hard error is reported;
     * disables the webcam on error or when the attempts run out without a frame.
     */
    private suspend fun watchLocalCameraCaptureHints() {
        // Checks at most FIRST_FRAME_POLL_ATTEMPTS times, FIRST_FRAME_POLL_MS apart, so 15 × 500
        // ms gives at most about 7.5 s. Each pass publishes the first-frame flag and the last
        // error.
        repeat(FIRST_FRAME_POLL_ATTEMPTS) {
            // Stops watching as soon as the camera has been turned off by any path.
            if (!localWebcamOn) return

            val controller = cameraController
            val frameSeen = controller?.firstCameraFrameSeen == true
            val error = controller?.lastCameraError
            _ui.update { it.copy(
                localCameraFirstFrame = frameSeen,
                localCameraError = error,
            ) }

            if (frameSeen) return
            // A controller error ends the wait at once with a full disable instead of waiting out
            // the remaining attempts.
            if (!error.isNullOrBlank()) {
                failSafeDisableWebcam(
                    error,
                    userMessage = "Не удалось включить камеру",
                )
                return
            }

            delay(FIRST_FRAME_POLL_MS)
        }

        // The attempts ran out without a frame. The camera is disabled with the controller's last
        // error, or "no_first_frame" when there is none.
        if (localWebcamOn && cameraController?.firstCameraFrameSeen != true) {
            val lastError = cameraController?.lastCameraError ?: "no_first_frame"
            VoiceVideoDiag.log(
                "CAPTURE",
                "hint timeout error=$lastError frames=${cameraController?.localProbeFrames()}",
            )
            LorroliaCrashRecorder.recordCameraEvent("FIRST_FRAME_TIMEOUT")
            failSafeDisableWebcam(
                lastError,
                userMessage = "Не удалось включить камеру",
            )
        }
    }

    /**
     * Starting needs the projection result and room permission, and runs asynchronously, so true
     * means only that a start was launched. Stopping re-checks the flag under the mutex.
     */
    fun toggleScreenShare(projectionResultIntent: Intent?): Boolean {
        val id = identity ?: return false
        if (!localScreenSharing) {
            if (projectionResultIntent == null) return false
            if (!_ui.value.room.canUseScreenShare) {
                showNotice("Демонстрацию экрана в этой комнате могут включать только модераторы")
                return false
            }
            scope.launch { startScreenShare(id, projectionResultIntent) }
            return true
        }
        scope.launch {
            mutex.withLock {
                if (localScreenSharing) {
                    stopScreenShareLocked()
                    identity?.let {
                        renegotiateAllPeersLocked()
                        emitLocalMediaStateLocked(it)
                    }
                }
            }
        }
        return true
    }

    /**
     * Starts the capture foreground service, waits for awaitScreenShareReady, then under the mutex
     * starts the screen track and attaches it to all peers. Any failure stops the service and
     * shows a notice.
     */
    private suspend fun startScreenShare(id: VoiceSessionIdentity, data: Intent) {
        try {
            VoiceScreenCaptureService.start(appContext)
            // Wait for the capture service to come up before grabbing the projection.
            val ready = withTimeoutOrNull(3_000) { awaitScreenShareReady() }
            // null means the 3 s limit passed first, so the start is abandoned before the mutex is
            // taken.
            if (ready == null) {
                failScreenShareStart("service_timeout")
                return
            }
            mutex.withLock {
                // The room changed while waiting, so the service is stopped and nothing is
                // attached.
                if (identity != id) {
                    VoiceScreenCaptureService.stop(appContext)
                    return@withLock
                }
                val factory = VoicePeerConnectionFactoryHolder.get(appContext)
                val controller = screenShareController
                    ?: VoiceScreenShareController(appContext, factory) {
                        scope.launch { stopLocalScreenShare() }
                    }.also { screenShareController = it }
                // The track is started on the main thread while the mutex stays held across the
                // thread switch.
                val track =
                    withContext(Dispatchers.Main) {
                        startScreenTrack(controller, data)
                    }
                if (track != null) {
                    localScreenSharing = true
                    VoiceTopicDiag.log("VOICE_SCREEN", "screen on trackId=${track.id()}")
                    attachActiveVideoToAllPeersLocked()
                    renegotiateAllPeersLocked()
                    emitLocalMediaStateLocked(id)
                    refreshParticipantsVideoUiLocked()
                } else {
                    // failScreenShareStart does not take the mutex, so it can be called here
                    // inside the lock.
                    failScreenShareStart("capture_failed")
                }
            }
        } catch (t: Throwable) {
            failScreenShareStart(t.message ?: "unknown")
        }
    }

    /**
     * Stops the capture service even if it never came up, and shows the notice.
     */
    private fun failScreenShareStart(reason: String) {
        VoiceTopicDiag.log("VOICE_SCREEN", "screen start fail=$reason")
        VoiceScreenCaptureService.stop(appContext)
        showNotice("Не удалось начать демонстрацию экрана")
    }

    /**
     * Valid only in HandoffRequired. It bumps the epoch so leftovers from the conflicting attempt
     * are stale, clears the reconnect guards, and joins again with replaceExisting=true. Local
     * media was released on the conflict, so ensureLocalAudio creates it again.
     */
    fun confirmHandoff() {
        val id = identity ?: return
        if (_ui.value.connection != AdvancedVoiceConnectionUi.HandoffRequired) return
        val oldAttempt = activeJoinAttemptId
        VoiceTopicDiag.log(
            "ADV_VOICE_HANDOFF_CONFIRM",
            "oldAttemptId=$oldAttempt chatId=${id.chatId} topicId=${id.topicId}",
        )
        scope.launch {
            mutex.withLock {
                cancelConnectTimeoutLocked("handoff_confirm")
                sessionReplacedTerminal = false
                suppressAutoReconnect = false
                sessionEpoch.incrementAndGet()
                setVoiceUiState(
                    AdvancedVoiceConnectionUi.Connecting,
                    "handoff_confirm",
                ) { it.copy(statusText = "Подключение…", errorMessage = null) }
            }
            VoiceTopicDiag.log(
                "ADV_VOICE_HANDOFF_JOIN_START",
                "oldAttemptId=$oldAttempt",
            )
            startSession(id, replaceExisting = true)
        }
    }

    /**
     * Invalidates the current attempt, tears down without sending a leave, and returns to Idle.
     * then runs afterwards on the main thread.
     */
    fun cancelHandoff(then: (() -> Unit)? = null) {
        val id = identity
        VoiceTopicDiag.log(
            "ADV_VOICE_HANDOFF_CANCEL",
            "attemptId=$activeJoinAttemptId chatId=${id?.chatId} topicId=${id?.topicId}",
        )
        scope.launch {
            mutex.withLock {
                cancelConnectTimeoutLocked("handoff_cancel")
                joinAttemptId.incrementAndGet()
                activeJoinAttemptId = joinAttemptId.get()
                teardownLocked("handoff_cancel", emitLeave = false)
                identity = null
                joinedServer = false
                _ui.value = AdvancedVoiceSessionUi(connection = AdvancedVoiceConnectionUi.Idle)
            }
            withContext(Dispatchers.Main) {
                then?.invoke()
            }
        }
    }

    /** Закрывает сессию под mutex, затем вызывает then на главном потоке. */
    fun leave(reason: String, then: (() -> Unit)?) {
        // Publishes Leaving before teardown. Gate writes keep Leaving, and renegotiation and
        // recreation paths check for it, until the final Idle write.
        scope.launch {
            mutex.withLock {
                VoiceLifecycleDiag.log(
                    event = "VOICE_UI_EXIT",
                    reason = reason,
                    topicId = identity?.topicId,
                    cameraState = cameraController?.getState()?.name,
                    voiceSessionState = _ui.value.connection.name,
                    socketConnected = realtime.connectionState.value == RealtimeConnectionState.Connected,
                    peerCount = peers.size,
                )
                _ui.value = _ui.value.copy(
                    connection = AdvancedVoiceConnectionUi.Leaving,
                    statusText = "Отключение…",
                )
                teardownLocked(reason, emitLeave = joinedServer)
                identity = null
                joinedServer = false
                _ui.value = AdvancedVoiceSessionUi(connection = AdvancedVoiceConnectionUi.Idle)
            }
            withContext(Dispatchers.Main) {
                then?.invoke()
            }
        }
    }

    /**
     * Leaves first, then cancels the scope's Job from the callback. Calls made after that launch
     * coroutines that never run.
     */
    fun dispose() {
        leave("dispose") { scope.coroutineContext[Job]?.cancel() }
    }

    /**
     * One join attempt: new attempt id, local audio, collectors, server join, then a timeout or
     * connected handling. Each stage re-checks epoch, identity and attempt id and quietly returns
     * if a newer open, handoff or cancel has replaced it.
     */
    private suspend fun startSession(id: VoiceSessionIdentity, replaceExisting: Boolean) {
        val epoch = sessionEpoch.get()
        val attemptId = joinAttemptId.incrementAndGet()
        activeJoinAttemptId = attemptId
        VoiceTopicDiag.log(
            "ADV_VOICE_TRACE_01_ENTER",
            "attemptId=$attemptId chatId=${id.chatId} topicId=${id.topicId}",
        )
        VoiceTopicDiag.log(
            "ADV_VOICE_JOIN_ATTEMPT_START",
            "attemptId=$attemptId replaceExisting=$replaceExisting epoch=$epoch",
        )
        try {
            // Сначала поднимаем локальный звук, затем join на сервере.
            VoiceTopicDiag.log("ADV_VOICE_TRACE_02_LOCAL_MEDIA_REQUEST", "attemptId=$attemptId")
            ensureLocalAudio()
            val track = localAudioTrack
            VoiceTopicDiag.log(
                "ADV_VOICE_TRACE_03_LOCAL_MEDIA_READY",
                "attemptId=$attemptId audioTrackPresent=${track != null} " +
                    "audioTrackEnabled=${track?.enabled()} audioTrackState=live " +
                    "localAudioReady=$localAudioReady",
            )
            // When the server join already happened, for example on a permission re-grant, the
            // gate runs again now that local audio exists.
            if (joinedServer && attemptId == activeJoinAttemptId) {
                applyConnectedGate(
                    remoteOtherUserIds = lastRemoteOtherUserIds,
                    anyPeerConnected = anyPeerMediaReady(),
                    source = "local_audio_ready",
                    attemptId = attemptId,
                )
            }
            if (
                epoch != sessionEpoch.get() ||
                id != identity ||
                attemptId != activeJoinAttemptId
            ) return
            // Collectors подписываем ДО join.
            bindCollectors(id, epoch)
            realtime.pinVoiceChat(id.chatId)
            joinServer(
                id = id,
                epoch = epoch,
                replaceExisting = replaceExisting,
                attemptId = attemptId,
            )
            // A newer attempt, epoch or identity took over during the join, so this attempt stops
            // without touching the UI.
            if (
                attemptId != activeJoinAttemptId ||
                epoch != sessionEpoch.get() ||
                identity != id
            ) return

            // On a handoff conflict the microphone and peers are released while the user decides.
            // confirmHandoff rebuilds them.
            if (_ui.value.connection == AdvancedVoiceConnectionUi.HandoffRequired) {
                cancelConnectTimeout("conflict")
                VoiceTopicDiag.log("ADV_VOICE_JOIN_CONFLICT", "attemptId=$attemptId")
                mutex.withLock {
                    releaseLocalMediaLocked()
                }
                return
            }
            if (_ui.value.connection == AdvancedVoiceConnectionUi.Connected) {
                cancelConnectTimeout("join_ack_connected")
                VoiceTopicDiag.log(
                    "ADV_VOICE_SESSION_CONNECTED",
                    "attemptId=$attemptId replaceExisting=$replaceExisting",
                )
            } else {
                // Not connected yet, so a timeout is armed for this attempt. Connected cancels it
                // instead.
                scheduleConnectTimeout(id, epoch, attemptId)
            }

            // The activity loop starts whether the state is Connected or still Connecting.
            startActivityLoop(id, epoch)
        } catch (e: Throwable) {
            // Errors from a stale attempt are dropped silently. Only the current attempt shows
            // Error.
            if (epoch != sessionEpoch.get() || attemptId != activeJoinAttemptId) return
            VoiceTopicDiag.log("ADV_VOICE_JOIN_ACK", "error=${e.message}")
            setVoiceUiState(
                AdvancedVoiceConnectionUi.Error,
                source = "start_session_error",
            ) {
                it.copy(statusText = "Ошибка", errorMessage = e.message ?: "Не удалось подключиться")
            }
        }
    }

    /**
     * Runs on the main thread and does nothing when the track is already ready. It creates the
     * microphone track, enters communication audio mode, starts the call service, hooks capture
     * levels into the speaking detector, and finally replays queued offers.
     */
    private suspend fun ensureLocalAudio() = withContext(Dispatchers.Main) {
        if (localAudioReady && localAudioTrack != null) return@withContext
        val factory = VoicePeerConnectionFactoryHolder.get(appContext)
        factoryReady = true
        val constraints = VoiceAudioPrefs(appContext).constraints()
        val source = factory.createAudioSource(constraints)
        val track = factory.createAudioTrack("lorrolia_voice_mic", source)
        // The track starts enabled. joinServer later enables or disables it from the server's mute
        // state and PTT.
        track.setEnabled(true)
        audioSource = source
        localAudioTrack = track
        localAudioReady = true

        val route = VoiceAudioRouteHelper(appContext)
        route.enterCommunicationMode()
        route.setSpeakerOn(speakerOn)
        audioRoute = route
        VoiceCallService.start(appContext, notificationTitle)
        VoiceTopicDiag.log("ADV_VOICE_LOCAL_AUDIO_READY", route.currentRouteDebug())

        val listener = object : VoiceCaptureLevelBus.Listener { override fun onLevel(level: VoiceCaptureLevel) {
            // Feed capture levels to the speaking detector; log them at most every 1.5 s.
            speakingDetector.onLevel(rms = level.rms, peak = level.peak)
            val now = System.currentTimeMillis()
            // Only the log is throttled. Every level still reaches the detector.
            if (now - lastLevelLogAtMs >= 1500L) {
                lastLevelLogAtMs = now
                VoiceTopicDiag.log(
                    "ADV_VOICE_LOCAL_LEVEL",
                    "rms=${"%.4f".format(level.rms)} peak=${"%.4f".format(level.peak)} " +
                        "threshold=${"%.4f".format(speakingDetector.currentSpeakOnThreshold())} " +
                        "floor=${"%.4f".format(speakingDetector.noiseFloor())} " +
                        "muted=$localMuted speaking=${speakingDetector.isSpeaking()} " +
                        "cb=${VoiceCaptureLevelBus.callbackInvocationCount()} " +
                        "listeners=${VoiceCaptureLevelBus.listenerCount()}",
                )
            }
        } }
        // Removing the previous listener first keeps exactly one listener per manager across
        // restarts.
        levelListener?.let { VoiceCaptureLevelBus.removeListener(it) }
        levelListener = listener
        VoiceCaptureLevelBus.addListener(listener)
        VoiceTopicDiag.log(
            "ADV_VOICE_AUDIO_SAMPLE_CALLBACK",
            "listenerAttached=true listeners=${VoiceCaptureLevelBus.listenerCount()} " +
                "cbSoFar=${VoiceCaptureLevelBus.callbackInvocationCount()}",
        )

        // Must come after localAudioReady is set: handleOffer queues offers again while it is
        // false.
        flushPendingOffers()
    }

    /**
     * Sends the join and suspends until its ack. Results for a superseded epoch, identity or
     * attempt are ignored, and each other outcome sets the session state.
     */
    private suspend fun joinServer(
        id: VoiceSessionIdentity,
        epoch: Long,
        replaceExisting: Boolean = false,
        attemptId: Long = activeJoinAttemptId,
    ) {
        VoiceTopicDiag.log(
            "ADV_VOICE_TRACE_04_JOIN_EMIT",
            "attemptId=$attemptId replaceExisting=$replaceExisting",
        )
        val ack = suspendCancellableCoroutine<VoiceJoinAckResult> { cont ->
            realtime.emitVoiceJoin(id.chatId, id.topicId, replaceExisting) { result ->
                cont.resume(result)
            }
        }
        // Checked after the ack because the wait can span an open, handoff or cancel.
        if (epoch != sessionEpoch.get() || identity != id || attemptId != activeJoinAttemptId) return

        when (ack) {
            is VoiceJoinAckResult.Ok -> {
                joinedServer = true
                localClientId = ack.clientId
                // The server's mute state replaces the local one, and the track and detector
                // follow through micMuted.
                localMuted = ack.myMuted
                speakingDetector.setMuted(micMuted())
                localAudioTrack?.setEnabled(!micMuted())
                // Room info loads in its own coroutine because refreshRoomInfo takes the mutex and
                // can be slow.
                scope.launch { refreshRoomInfo(id) }

                // A parsable ICE list from the ack replaces the current one. A missing or
                // unparsable list keeps the current servers and only logs.
                ack.iceServersJson?.let { raw ->
                    VoiceIceConfig.parseIceServers(raw)?.let { parsed ->
                        iceServers = parsed
                        VoiceIceConfig.logSanitized("voice_join_ack", iceServers)
                    } ?: run {
                        VoiceIceConfig.logSanitized("voice_join_ack_fallback_default", iceServers)
                    }
                } ?: run {
                    VoiceIceConfig.logSanitized("voice_join_ack_fallback_default", iceServers)
                }

                VoiceTopicDiag.log(
                    "ADV_VOICE_TRACE_05_JOIN_ACK",
                    "attemptId=$attemptId ok=true code=null clientId=${ack.clientId} " +
                        "sessionId=${ack.sessionId} replaced=${ack.replaced}",
                )
                VoiceTopicDiag.log(
                    "ADV_VOICE_TRACE_06_LOCAL_SESSION_BOUND",
                    "attemptId=$attemptId localClientId=$localClientId ACK_CLIENT_ID=${ack.clientId}",
                )
                VoiceTopicDiag.log(
                    if (replaceExisting) "ADV_VOICE_HANDOFF_ACK" else "ADV_VOICE_JOIN_ACK",
                    "attemptId=$attemptId ok=true clientId=${ack.clientId} replaced=${ack.replaced} " +
                        "replaceExisting=$replaceExisting",
                )
                if (replaceExisting) {
                    VoiceTopicDiag.log(
                        "ADV_VOICE_HANDOFF_JOIN_OK",
                        "attemptId=$attemptId clientId=${ack.clientId}",
                    )
                }
                // Make sure the local participant row exists before the connected gate is applied.
                ensureLocalParticipantRow()
                _ui.update { it.copy(muted = ack.myMuted, handoffPending = false) }
                // Peers are rebuilt from the next roster, so the gate here runs with no remote
                // users and no connected peer. VoiceConnectedGate.shouldBeConnected decides
                // whether that already counts as connected.
                lastRemoteOtherUserIds = emptyList()
                applyConnectedGate(
                    remoteOtherUserIds = emptyList(),
                    anyPeerConnected = false,
                    statusConnectedText = "В канале · 1",
                    attemptId = attemptId,
                    source = if (replaceExisting) "handoff_ack" else "join_ack",
                )
                logLocalUiParticipantState()
            }
            is VoiceJoinAckResult.Rejected -> {
                VoiceTopicDiag.log(
                    "ADV_VOICE_TRACE_05_JOIN_ACK",
                    "attemptId=$attemptId ok=false code=${ack.code}",
                )
                // A handoff conflict invalidates this attempt, blocks automatic reconnect and asks
                // the user. The status text is set, but no error message.
                if (VoiceConnectedGate.isHandoffConflictCode(ack.code)) {
                    cancelConnectTimeout("conflict_ack")
                    // Invalidate this attempt so a late join result is ignored.
                    joinAttemptId.incrementAndGet()
                    activeJoinAttemptId = joinAttemptId.get()
                    VoiceTopicDiag.log(
                        "ADV_VOICE_HANDOFF_REQUIRED",
                        "attemptId=$attemptId chatId=${id.chatId} topicId=${id.topicId}",
                    )
                    VoiceTopicDiag.log(
                        "ADV_VOICE_JOIN_CONFLICT",
                        "attemptId=$attemptId invalidatedActiveAttemptId=$activeJoinAttemptId",
                    )
                    suppressAutoReconnect = true
                    setVoiceUiState(AdvancedVoiceConnectionUi.HandoffRequired, "conflict_ack") {
                        it.copy(
                            statusText = "Уже на другом устройстве",
                            handoffPending = true,
                        )
                    }
                    return
                }
                // A full room gets its own text. Other rejections show the server's error.
                val uiError = when (ack.code) {
                    "VOICE_ROOM_FULL" -> "Комната заполнена. Попробуйте зайти позже."
                    else -> ack.error
                }
                setVoiceUiState(AdvancedVoiceConnectionUi.Error, "join_rejected") {
                    it.copy(statusText = uiError)
                }
            }
            VoiceJoinAckResult.Timeout -> {
                VoiceTopicDiag.log(
                    "ADV_VOICE_TRACE_05_JOIN_ACK",
                    "attemptId=$attemptId ok=false code=TIMEOUT",
                )
                // A join timeout is final for this attempt and shows Error.
                setVoiceUiState(AdvancedVoiceConnectionUi.Error, "join_ack_timeout") {
                    it.copy(statusText = "Сервер не ответил на вход в канал")
                }
            }
            VoiceJoinAckResult.Disconnected -> {
                VoiceTopicDiag.log(
                    "ADV_VOICE_TRACE_05_JOIN_ACK",
                    "attemptId=$attemptId ok=false code=DISCONNECTED",
                )
                // A socket drop during join shows Reconnecting rather than Error.
                setVoiceUiState(AdvancedVoiceConnectionUi.Reconnecting, "join_disconnected") {
                    it.copy(statusText = "Связь с сервером потеряна, пробуем ещё раз…")
                }
            }
        }
    }

    /**
     * Cancels the previous collectors, then starts each collector as a child of one job, with the
     * epoch and identity it must match.
     */
    private fun bindCollectors(id: VoiceSessionIdentity, epoch: Long) {
        collectorsJob?.cancel()
        val manager = this
        collectorsJob = scope.launch {
            launch { collectConnectionState(epoch) }
            launch { collectReconnectTicks(epoch, id) }
            launch { collectRosterEvents(epoch, id) }
            launch { collectVoiceSignals(epoch, id) }
            launch { collectMediaState(epoch, id) }
            launch { AdvancedVoiceSessionManagerKickedWatcher(manager, epoch, id).watch() }
            launch { AdvancedVoiceSessionManagerReplacedWatcher(manager, epoch, id).watch() }
            launch { VoiceForcedCollector(manager, epoch, id).collect() }
            launch { VoicePermissionsCollector(manager, epoch, id).collect() }
            launch { VoiceRoomEventsCollector(manager, epoch, id).collect() }
            launch { GroupMetaTicksCollector(manager, epoch, id).collect() }
        }
    }

    // Drops all peer connections and rejoins the server room after the socket comes back.
    internal suspend fun onSocketReconnect(id: VoiceSessionIdentity, epoch: Long) {
        // Does nothing after a terminal replacement or a handoff conflict. Otherwise it drops all
        // peers and queued signaling, then joins again as a new attempt.
        if (sessionReplacedTerminal || suppressAutoReconnect) return
        VoiceTopicDiag.log("ADV_VOICE_RECONNECT_START", "chatId=${id.chatId} topicId=${id.topicId}")
        _ui.value = _ui.value.copy(
            connection = AdvancedVoiceConnectionUi.Reconnecting,
            errorMessage = "Переподключение…",
        )
        realtime.pinVoiceChat(id.chatId)
        mutex.withLock {
            // peers.clear returns the removed sessions, and each is closed, which also clears its
            // remote video.
            peers.clear().forEach { closePeerLocked(it) }
            iceQueue.clearAll()
            pendingOffers.clear()
        }
        val rejoinAttemptId = joinAttemptId.incrementAndGet()
        activeJoinAttemptId = rejoinAttemptId
        cancelConnectTimeout("reconnect")
        joinServer(id, epoch, replaceExisting = false, attemptId = rejoinAttemptId)
        // Another attempt or epoch took over during the rejoin, so nothing more is done.
        if (rejoinAttemptId != activeJoinAttemptId || epoch != sessionEpoch.get()) return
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
        // The timeout is re-armed only in Connecting. Reconnecting and Error states get no timeout
        // here.
        if (_ui.value.connection == AdvancedVoiceConnectionUi.Connecting) {
            scheduleConnectTimeout(id, epoch, rejoinAttemptId)
        }
        if (epoch == sessionEpoch.get()) {
            VoiceTopicDiag.log("ADV_VOICE_RECONNECT_OK", "attemptId=$rejoinAttemptId")
        }
    }

    /**
     * Plays at most one cue per roster update by comparing it with the previous snapshot. The
     * first roster after teardown plays join. For example, if one user starts sharing and another
     * leaves in the same update, only shareOn plays.
     */
    private fun noteRoomChanges(event: VoiceChannelUpdatedEvent) {
        val me = VoiceNegotiation.normalizeId(meUserId)
        val next: Map<String, SoundState> =
            event.participants.associate { p ->
                VoiceNegotiation.normalizeId(p.userId) to
                    SoundState(p.webcamOn, p.screenSharing, p.muted)
            }
        val previous: Map<String, SoundState>? = soundRoster
        soundRoster = next

        if (previous == null) {
            roomSounds.play("join")
            return
        }

        // At most one sound per roster update: the first change found wins.
        for ((userId, state) in next) {
            val prev = previous[userId]
            if (prev == null) {
                // A new row for the local user, such as this device's own entry, is silent.
                if (userId != me) {
                    roomSounds.play("join")
                    return
                }
                continue
            }
            if (state.share != prev.share) {
                roomSounds.play(
                    if (state.share) "shareOn" else "shareOff",
                )
                return
            }
            if (state.camera != prev.camera) {
                roomSounds.play(
                    if (state.camera) "cameraOn" else "cameraOff",
                )
                return
            }
            // The local user's own mute changes are silent here, since setMuted already plays a
            // cue.
            if (userId != me && state.muted != prev.muted) {
                roomSounds.play(
                    if (state.muted) "micOff" else "micOn",
                )
                return
            }
        }

        // A departure is checked only when no earlier change returned, and at most one leave cue
        // plays.
        for (userId in previous.keys) {
            if (userId !in next && userId != me) {
                roomSounds.play("leave")
                break
            }
        }
    }

    /**
     * Applies moderator mute or deafen flags found on this device's roster row, matched by client
     * id only, so nothing happens before the join ack. Deafen wins over mute, and a roster never
     * unmutes or undeafens.
     */
    private suspend fun applyModeratorDecisionsFromRoster(event: VoiceChannelUpdatedEvent) {
        val clientId = localClientId?.trim().orEmpty()
        val me =
            event.participants.firstOrNull { clientId.isNotEmpty() && VoiceNegotiation.normalizeId(it.clientId) == clientId }
                ?: return
        // Roster mute/deafen is ignored within 3 s of a local mic change.
        if (System.currentTimeMillis() - lastLocalMicChangeAtMs < 3_000L) return
        mutex.withLock {
            if (me.deafened && !localDeafened) {
                mutedBeforeDeafen = localMuted
                applyDeafenLocked(true)
                applyLocalMuteLocked(true)
                showNotice("Модератор отключил вам звук")
            } else if (me.muted && !localMuted) {
                applyLocalMuteLocked(true)
                showNotice("Модератор выключил вам микрофон")
            }
        }
    }

    /**
     * Handles a roster update: builds participant rows, merges media flags, applies moderator
     * flags and sounds, updates the screen stage, runs the gate with the new remote list, then
     * reconciles peers.
     */
    internal suspend fun onRoster(event: VoiceChannelUpdatedEvent) {
        val me = VoiceNegotiation.normalizeId(meUserId)
        val myClientId = localClientId?.trim().orEmpty()

        VoiceTopicDiag.log(
            "ADV_VOICE_PRESENCE_SNAPSHOT",
            "sessionCount=${event.sessionCount} uniqueUsers=${event.uniqueUserCount}",
        )

        // Rows are built outside the mutex and read local fields without locking.
        val unsorted = event.participants.map { p ->
            val userId = VoiceNegotiation.normalizeId(p.userId)
            val clientId = p.clientId
            val sessionKey = p.sessionKey
            // The local session is matched by client id, then by session key, and
            // by user id only when this user has a single session in the roster.
            val isMe = when {
                myClientId.isNotEmpty() && !clientId.isNullOrBlank() ->
                    VoiceNegotiation.normalizeId(clientId) == myClientId
                myClientId.isNotEmpty() && sessionKey == myClientId -> true
                // The user-id fallback applies only when the user has one session. For example,
                // with this user on two devices and no matching client id or session key, neither
                // row is marked local.
                userId == me -> event.participants.count { VoiceNegotiation.normalizeId(it.userId) == me } <= 1
                else -> false
            }
            VoiceTopicDiag.log(
                "ADV_VOICE_PARTICIPANT_UPSERT",
                "userId=$userId sessionKey=$sessionKey isLocal=$isMe",
            )
            // The local row takes the local detector and mute state. Remote rows are speaking only
            // if the server says so and they are not muted.
            val speaking = if (isMe) localSpeaking && !localMuted else p.speaking && !p.muted
            AdvancedVoiceUiParticipant(
                userId = userId,
                sessionKey = sessionKey,
                displayName = p.nickname?.takeIf { it.isNotBlank() }
                    ?: p.displayId?.takeIf { it.isNotBlank() }
                    ?: userId,
                muted = if (isMe) localMuted else p.muted,
                speaking = speaking,
                isLocalSession = isMe,
                avatarKey = p.profileAvatarKey,
                subtitle = when {
                    isMe -> "Это устройство"
                    // A row with this user's id that is not this device is labelled as another
                    // session.
                    userId == me -> "Другая сессия"
                    else -> null
                },
                lockedMuted = p.lockedMuted,
                lockedDeafened = p.lockedDeafened,
                role = if (p.isOwner) "owner" else p.role,
                webcamOn = if (isMe) localWebcamOn else p.webcamOn,
                screenSharing = if (isMe) localScreenSharing else p.screenSharing,
                watchingUserId = p.watchingUserId,
                webcamVideoTrack = resolveWebcamTrack(userId, isMe),
                screenVideoTrack = resolveScreenTrack(userId, isMe),
            )
        }.sortedWith(
            compareByDescending<AdvancedVoiceUiParticipant> { it.isLocalSession }
                .thenBy { it.displayName.lowercase() }
                .thenBy { it.userId },
        )

        val hasLocal = unsorted.any { it.isLocalSession }
        // When no row matched, for example before the join ack, a synthesized local row is put at
        // the top.
        val uiParticipants = if (hasLocal) {
            unsorted
        } else {
            val selfUserId = me
            listOf(
                AdvancedVoiceUiParticipant(
                    userId = selfUserId,
                    sessionKey = myClientId.ifEmpty { selfUserId },
                    displayName = "Вы",
                    muted = localMuted,
                    speaking = localSpeaking && !localMuted,
                    isLocalSession = true,
                    avatarKey = null,
                    subtitle = "Это устройство",
                    webcamOn = localWebcamOn,
                    screenSharing = localScreenSharing,
                    webcamVideoTrack = cameraController?.takeIf { localWebcamOn }?.getVideoTrack(),
                    screenVideoTrack = screenShareController?.takeIf { localScreenSharing }?.videoTrack,
                ),
            ) + unsorted
        }

        // Roster camera and screen flags are merged into the per-user media state under the lock.
        mutex.withLock {
            for (p in event.participants) {
                val userId = VoiceNegotiation.normalizeId(p.userId)
                remoteMediaStates[userId] = VoiceVideoClassification.mergeRosterFlags(
                    existing = remoteMediaStates[userId],
                    webcamOn = p.webcamOn,
                    screenSharing = p.screenSharing,
                )
            }
        }
        // Moderator flags come before sound cues, so a forced mute shows its notice in the same
        // update.
        applyModeratorDecisionsFromRoster(event)
        noteRoomChanges(event)

        updateScreenStageFromParticipants(uiParticipants)

        val hasConnectedPeer = peers.values().any { session ->
            !session.isClosed && session.pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED
        }

        // One desired peer per remote user. Rows for the local user or with an empty id are
        // dropped, and with several sessions of one user only the first row's client id is kept.
        val desired = event.participants
            .map { p ->
                DesiredRemotePeer(
                    userId = VoiceNegotiation.normalizeId(p.userId),
                    clientId = VoiceNegotiation.normalizeId(p.clientId),
                )
            }
            .filter { it.userId.isNotEmpty() && it.userId != me }
            .distinctBy { it.userId }

        val remoteOtherUserIds = desired.map { it.userId }
        lastRemoteOtherUserIds = remoteOtherUserIds

        // The gate counts a peer as connected if any has media ready or any open connection is
        // CONNECTED.
        applyConnectedGate(
            remoteOtherUserIds = remoteOtherUserIds,
            anyPeerConnected = anyPeerMediaReady() || hasConnectedPeer,
            participantsOverride = uiParticipants,
            sessionCount = event.sessionCount,
            attemptId = activeJoinAttemptId,
            source = "roster",
        )
        logLocalUiParticipantState()
        // Peers are reconciled after the gate, so the UI reflects the roster before peers are
        // built.
        syncPeers(desiredRemotes = desired)
        maybeLogPeerMediaHealth(reason = "roster")
    }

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
        // Single place that decides Connected, Connecting or Reconnecting. Calls from a stale
        // attempt are ignored, and Leaving, Error and HandoffRequired are never overwritten.
        if (attemptId != activeJoinAttemptId) {
            VoiceTopicDiag.log(
                "ADV_VOICE_TIMEOUT_STALE_IGNORED",
                "attemptId=$attemptId activeAttemptId=$activeJoinAttemptId reason=gate_stale_attempt",
            )
            return
        }
        val st = _ui.value
        if (st.connection == AdvancedVoiceConnectionUi.Leaving) return
        if (st.connection == AdvancedVoiceConnectionUi.Error) return
        if (st.connection == AdvancedVoiceConnectionUi.HandoffRequired) return

        // Normalized and non-empty ids are stored back into the field, so later peer callbacks run
        // the gate with the same list.
        val lastRemoteOtherUserIds = remoteOtherUserIds
            .map { VoiceNegotiation.normalizeId(it) }
            .filter { it.isNotEmpty() }
        this.lastRemoteOtherUserIds = lastRemoteOtherUserIds
        val requiredPeers = lastRemoteOtherUserIds.size
        val createdPeerCount = peers.size()
        val connectedFromMap = peers.values().count {
            !it.isClosed && it.pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED
        }
        // The peer-connected input also counts CONNECTED connections and media readiness found in
        // the map right now.
        val connectedGate = VoiceConnectedGate.shouldBeConnected(
            joinedServer = joinedServer,
            localAudioReady = localAudioReady,
            anyPeerConnected = anyPeerConnected || connectedFromMap > 0 || anyPeerMediaReady(),
            remoteOtherUserIds = lastRemoteOtherUserIds,
        )
        val next = when {
            // Reconnecting holds until the gate passes. It does not fall back to Connecting.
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
        // keep re-checks the terminal states inside the atomic update, because the state may have
        // changed since st was read.
        setVoiceUiState(next, "applyConnectedGate:$source", keep = setOf(
            AdvancedVoiceConnectionUi.Leaving, AdvancedVoiceConnectionUi.Error, AdvancedVoiceConnectionUi.HandoffRequired,
        )) { current -> current.copy(
            participants = diagParticipants.toList(),
            muted = localMuted,
            webcamOn = localWebcamOn,
            screenSharing = localScreenSharing,
            statusText = when (next) {
                AdvancedVoiceConnectionUi.Connected ->
                    statusConnectedText ?: "В канале · ${sessionCount ?: diagParticipants.size.coerceAtLeast(1)}"
                AdvancedVoiceConnectionUi.Connecting -> "Подключение…"
                AdvancedVoiceConnectionUi.Reconnecting -> "Переподключение…"
                else -> current.statusText
            },
        ) }
        if (next == AdvancedVoiceConnectionUi.Connected) {
            cancelConnectTimeout("gate_connected")
        }
    }

    // Seeds the local participant row, or re-keys it once the local client id is known.
    private fun ensureLocalParticipantRow() {
        // Adds a local row if none exists, or re-keys the existing one once a client id differs
        // from its key. seededRow is reset on each update retry, so the log fires only for the row
        // that was actually written.
        var seededRow: AdvancedVoiceUiParticipant? = null
        _ui.update { current ->
            seededRow = null
            val localKey = localClientId?.trim()?.takeIf { it.isNotEmpty() } ?: meUserId
            val existing = current.participants.firstOrNull { it.isLocalSession }
            if (existing != null) {
                // Re-keying also refreshes the row's mute and speaking state. Without a client id
                // the existing row is left alone.
                if (localClientId != null && existing.sessionKey != localKey) {
                    return@update current.copy(
                        participants = current.participants.map {
                            if (it.isLocalSession) {
                                it.copy(sessionKey = localKey, muted = localMuted, speaking = localSpeaking && !localMuted)
                            } else {
                                it
                            }
                        },
                    )
                }
                return@update current
            }
            val localRow = AdvancedVoiceUiParticipant(
                userId = VoiceNegotiation.normalizeId(meUserId),
                sessionKey = localKey,
                displayName = "Вы",
                muted = localMuted,
                speaking = localSpeaking && !localMuted,
                isLocalSession = true,
                avatarKey = null,
                subtitle = "Это устройство",
            )
            seededRow = localRow
            current.copy(participants = listOf(localRow) + current.participants)
        }
        val localRow = seededRow ?: return
        VoiceTopicDiag.log(
            "ADV_VOICE_PARTICIPANT_UPSERT",
            "userId=${localRow.userId} sessionKey=${localRow.sessionKey} isLocal=true seeded=true",
        )
    }

    /**
     * Assigns the UI in two steps after ensureLocalParticipantRow. The shown speaking state is
     * false whenever muted.
     */
    private fun patchLocalSpeakingInUi(speaking: Boolean) {
        ensureLocalParticipantRow()
        val current = _ui.value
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

    /**
     * Reconciles the peer map with the desired remote users under the mutex. Peers not wanted are
     * closed, missing ones are created, and kept peers get a late client id or a fresh offer.
     */
    private suspend fun syncPeers(desiredRemotes: List<DesiredRemotePeer>) {
        val localUserId = VoiceNegotiation.normalizeId(meUserId)
        mutex.withLock {
            // Without a microphone track there is nothing to send, so no peers are built. The
            // return leaves syncPeers and releases the lock.
            val track = localAudioTrack ?: return
            if (!localAudioReady) return
            val current = peers.values().map {
                CurrentRemotePeer(
                    userId = it.remoteUserId,
                    clientId = it.remoteClientId,
                )
            }
            val plan = VoicePeerReconciliation.plan(
                current = current,
                desired = desiredRemotes,
                localUserId = localUserId,
            )
            for (remoteId in plan.closeUserIds) {
                val replaced = peers.remove(remoteId) ?: continue
                VoiceTopicDiag.log(
                    "ADV_VOICE_PEER_REPLACE",
                    "oldPeerInstanceId=${replaced.peerInstanceId} remoteUserId=$remoteId oldRemoteClientId=${replaced.remoteClientId} reason=reconcile_close",
                )
                // Queued candidates of a closed peer are discarded so they cannot reach its
                // replacement.
                iceQueue.clearPeer(remoteId)
                closePeerLocked(replaced)
            }
            for (target in plan.create) {
                val created = createPeerLocked(target.userId, track, target.clientId)
                VoiceTopicDiag.log(
                    "ADV_VOICE_PEER_CREATE",
                    "localUserId=$localUserId localClientId=$localClientId remoteUserId=${target.userId} remoteClientId=${target.clientId} peerKey=${target.userId} peerInstanceId=${created.peerInstanceId}",
                )
                // Only the side chosen by shouldOffer offers. The offer is launched because
                // maybeOffer takes the mutex and runs once this lock is released.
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
                // A known client id is never overwritten. Only an empty one is filled.
                if (incomingClientId.isNotEmpty() && session.remoteClientId.isEmpty()) {
                    session.remoteClientId = incomingClientId
                }
                // Kept peers are offered again only if this side owns the offer, the signaling is
                // stable, the connection is neither connected nor connecting, and no remote audio
                // has arrived.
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

    // Logs at most one round of inbound audio snapshots every 4 s.
    private fun maybeLogPeerMediaHealth(reason: String) {
        // At most one round every 4 s. Each open peer reports inbound audio bytes and packets, and
        // any peer that looks ready runs the gate.
        val cur = System.currentTimeMillis()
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
                if (pcReady) {
                    applyConnectedGate(
                        lastRemoteOtherUserIds,
                        true,
                        source = "peer_media_health",
                        attemptId = activeJoinAttemptId,
                    )
                }
            }
        }
    }

    /**
     * Mids are sent only for sources that are on, so an offer or answer without a camera or screen
     * carries null for it.
     */
    private fun localVideoMidsForPeer(
        session: AdvancedVoicePeerSession
    ): Pair<String?, String?> {
        val camMid = if (localWebcamOn) session.getLocalVideoMid() else null
        val screenMid = if (localScreenSharing) session.getLocalVideoMid(true) else null
        return camMid to screenMid
    }

    /**
     * The per-peer bitrate depends on how many open peers share the screen stream, and every open
     * peer gets the same bitrate and frame rate.
     */
    private fun applyScreenEncodingLocked() {
        if (!localScreenSharing) return
        val targets = peers.values().filter { !it.isClosed }
        val bitrate = screenProfile.bitratePerPeer(targets.size)
        for (session in targets) {
            session.applyScreenEncoding(bitrate, screenProfile.frameRate)
        }
    }

    /**
     * Screen encoding is applied after attaching, so newly attached screen senders get the
     * bitrate.
     */
    private fun attachActiveVideoToAllPeersLocked() {
        for (session in peers.values()) {
            if (!session.isClosed) {
                attachActiveVideoToPeerLocked(session)
            }
        }
        applyScreenEncodingLocked()
    }

    /**
     * Launches one offer per peer id and does not wait. Each maybeOffer waits for the mutex, so
     * when called under the lock the offers run after the caller releases it.
     */
    suspend fun renegotiateAllPeersLocked() {
        for (remoteId in peers.keys()) {
            scope.launch { maybeOffer(remoteId) }
        }
    }

    /**
     * The id is marked pending only for the duration of the offer. Nothing is queued while
     * Leaving.
     */
    suspend fun queueRenegotiateOffer(remoteId: String) {
        mutex.withLock {
            if (_ui.value.connection == AdvancedVoiceConnectionUi.Leaving) return
            pendingRenegotiations += remoteId
        }
        maybeOffer(remoteId)
        mutex.withLock {
            pendingRenegotiations -= remoteId
        }
    }

    /**
     * Builds a peer wired to this session's signaling. It returns an existing open peer instead,
     * and it requires identity to be set, since the non-null assertion throws otherwise.
     */
    private fun createPeerLocked(
        remoteUserId: String,
        localTrack: AudioTrack,
        remoteClientId: String = ""
    ): AdvancedVoicePeerSession {
        peers.get(remoteUserId)?.takeIf { !it.isClosed }?.let { return it }
        val generation = peerGeneration.incrementAndGet()
        val politePeer = VoiceNegotiation.isPolitePeer(meUserId, remoteUserId)
        val idAtCreate = identity!!
        // Attempt and epoch are captured so connection and track callbacks from a peer built for
        // an older attempt are ignored.
        val attemptAtCreate = activeJoinAttemptId
        val epochAtCreate = sessionEpoch.get()

        val session = AdvancedVoicePeerSession(
            remoteUserId = remoteUserId,
            factory = VoicePeerConnectionFactoryHolder.get(appContext),
            iceServers = iceServers,
            localAudioTrack = localTrack,
            polite = politePeer,
            generation = generation,
            remoteClientId = remoteClientId,
            onLocalIce = { candidate ->
                realtime.emitVoiceIce(
                    chatId = idAtCreate.chatId,
                    topicId = idAtCreate.topicId,
                    targetUserId = remoteUserId,
                    candidateJson = candidate?.let { AdvancedVoicePeerSession.iceToJson(it) }
                )
            },
            onConnectionState = { pcState ->
                if (attemptAtCreate != activeJoinAttemptId || epochAtCreate != sessionEpoch.get()) {
                    // Stale callbacks are logged and dropped without touching state.
                    VoiceTopicDiag.log(
                        "ADV_VOICE_TIMEOUT_STALE_IGNORED",
                        "attemptId=$attemptAtCreate activeAttemptId=${activeJoinAttemptId} reason=stale_peer_callback",
                    )
                    return@AdvancedVoicePeerSession
                }
                if (pcState == PeerConnection.PeerConnectionState.CONNECTED) {
                    // A connected peer cancels its grace timer, runs the gate and triggers a
                    // health snapshot.
                    cancelPeerDisconnectGrace(remoteUserId)
                    applyConnectedGate(
                        lastRemoteOtherUserIds,
                        true,
                        source = "peer_pc_connected",
                        attemptId = attemptAtCreate,
                    )
                    maybeLogPeerMediaHealth("pc_connected")
                } else if (VoicePeerDisconnectPolicy.shouldCancelDisconnectGrace(pcState)) {
                    cancelPeerDisconnectGrace(remoteUserId)
                } else if (VoicePeerDisconnectPolicy.shouldRecreateImmediately(pcState)) {
                    // States that need immediate recreation close the grace timer and rebuild the
                    // peer from a coroutine, since recreatePeerBounded takes the mutex.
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
                    scope.launch {
                        recreatePeerBounded(remoteUserId)
                    }
                } else if (VoicePeerDisconnectPolicy.shouldStartDisconnectGrace(pcState)) {
                    // Other disconnect states arm an 8 s grace before recreation.
                    schedulePeerDisconnectGrace(remoteUserId)
                }
            },
            onRemoteAudio = { hasTrack ->
                if (hasTrack) {
                    // Remote-track callbacks from a stale attempt are dropped. A false value is
                    // ignored entirely.
                    if (attemptAtCreate != activeJoinAttemptId || epochAtCreate != sessionEpoch.get()) {
                        VoiceTopicDiag.log(
                            "ADV_VOICE_TIMEOUT_STALE_IGNORED",
                            "attemptId=$attemptAtCreate activeAttemptId=${activeJoinAttemptId} reason=stale_remote_track",
                        )
                        return@AdvancedVoicePeerSession
                    }
                    // Remote audio settings are applied in a coroutine, then the gate runs with
                    // media readiness as the peer-connected input.
                    scope.launch { AdvancedVoiceSessionManagerRemoteAudioApplier(this@AdvancedVoiceSessionManager, remoteUserId).apply() }
                    applyConnectedGate(
                        remoteOtherUserIds = lastRemoteOtherUserIds,
                        anyPeerConnected = anyPeerMediaReady(),
                        source = "peer_remote_track",
                        attemptId = attemptAtCreate,
                    )
                    maybeLogPeerMediaHealth("remote_track")
                }
            },
            onRenegotiationNeeded = {
                scope.launch { renegotiateOfferForPeer(this@AdvancedVoiceSessionManager, remoteUserId) }
            },
            onRemoteVideo = { track, streamId ->
                scope.launch {
                    // The peer's generation goes with the track, so video from a replaced peer
                    // instance can be told apart.
                    registerRemoteVideoForPeer(
                        manager = this@AdvancedVoiceSessionManager,
                        remoteId = remoteUserId,
                        gen = generation,
                        mid = streamId,
                        track = track,
                    )
                }
            },
        )
        // Active camera and screen tracks are attached before the peer is stored, so its first
        // offer already includes them.
        attachActiveVideoToPeerLocked(session)
        peers.put(remoteUserId, session)
        return session
    }

    /**
     * Creates and sends an offer under the mutex. It is skipped when there is no session, the peer
     * is closed or already offering, the signaling is not stable, or local audio is not ready.
     * Errors are only logged.
     */
    private suspend fun maybeOffer(remoteUserId: String) {
        mutex.withLock {
            val id = identity ?: return
            val session = peers.get(remoteUserId) ?: return
            if (session.isClosed) return
            if (session.makingOffer || session.signalingState() != PeerConnection.SignalingState.STABLE) {
                return
            }
            if (!localAudioReady) return
            runCatching {
                // The local description is set while holding the mutex, so concurrent answers or
                // ICE for this peer wait.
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

    /**
     * Camera and screen use separate senders: each is attached when on and cleared when off.
     * Without any video the method returns before touching audio. Errors are recorded and
     * swallowed.
     */
    private fun attachActiveVideoToPeerLocked(session: AdvancedVoicePeerSession) {
        try {
            val cameraTrack = if (localWebcamOn) cameraController?.getVideoTrack() else null
            val screenTrack = if (localScreenSharing) screenShareController?.videoTrack else null
            if (cameraTrack != null) session.ensureVideoTrack(cameraTrack) else session.clearVideoTrack()
            if (screenTrack != null) session.ensureVideoTrack(screenTrack, screen = true) else session.clearVideoTrack(screen = true)
            val videoTrack = cameraTrack ?: screenTrack ?: return
            localAudioTrack?.let { session.ensureLocalAudioIntact(it, micMuted()) }
            // The sender found is only compared with the track in the log. It changes nothing.
            val senderTrack = session.pc.senders.firstOrNull { it.track()?.kind() == "video" }?.track()
            VoiceVideoDiag.log(
                "SENDER",
                "peer=${session.remoteUserId} trackId=${videoTrack.id()} trackHash=${System.identityHashCode(videoTrack)} " +
                    "senderHash=${senderTrack?.let { System.identityHashCode(it) }} " +
                    "sameAsController=${senderTrack?.id() == videoTrack.id()}",
            )
        } catch (t: Throwable) {
            LorroliaCrashRecorder.recordCameraEvent("ATTACH_PEER_FAIL peer=${session.remoteUserId} err=${t.message}")
            VoiceVideoDiag.log("SENDER", "peer=${session.remoteUserId} attachFail=${t.message}")
        }
    }

    private fun clearVideoOnAllPeersLocked() {
        peers.values().forEach { if (!it.isClosed) it.clearVideoTrack() }
    }

    /**
     * Reports the camera and screen flags and mids, taken from the first open peer, and with no
     * peer the mids are null. A screen or camera refusal from the server is handed to its refusal
     * handler in a new coroutine.
     */
    internal fun emitLocalMediaStateLocked(identity: VoiceSessionIdentity) {
        val anyPeer = peers.values().firstOrNull { !it.isClosed }
        val webcamMid = if (localWebcamOn && anyPeer != null) anyPeer.getLocalVideoMid() else null
        val screenMid = if (localScreenSharing && anyPeer != null) anyPeer.getLocalVideoMid(screen = true) else null
        Log.d(
            TAG,
            "ANDROID_SEND user=$meUserId webcamOn=$localWebcamOn screenSharing=$localScreenSharing " +
                "webcamMid=$webcamMid screenMid=$screenMid",
        )
        realtime.emitVoiceMediaState(
            chatId = identity.chatId,
            topicId = identity.topicId,
            webcamOn = localWebcamOn,
            screenSharing = localScreenSharing,
            webcamMid = webcamMid,
            screenMid = screenMid,
        ) { result ->
            if (result is VoiceSimpleAckResult.Rejected) {
                when (result.code) {
                    "VOICE_SCREEN_DENIED" -> {
                        scope.launch {
                            handleScreenShareRefusal(this@AdvancedVoiceSessionManager, identity, result)
                        }
                    }
                    "VOICE_CAMERA_DENIED" ->
                        scope.launch {
                            handleWebcamRefusal(this@AdvancedVoiceSessionManager, result)
                        }
                    else -> Unit
                }
            }
        }
    }

    /**
     * For the local user only an echoed camera-off is acted on: no toggle in flight and at least
     * LOCAL_MEDIA_STATE_GRACE_MS since the last local camera change. For example, an off echo 1 s
     * after turning the camera on is ignored. Remote states are merged and the video UI is
     * refreshed.
     */
    internal suspend fun onMediaState(event: VoiceMediaStateEvent) {
        val userId = VoiceNegotiation.normalizeId(event.userId)
        if (userId == VoiceNegotiation.normalizeId(meUserId)) {
            if (event.webcamOn == false && localWebcamOn && !webcamToggleInFlight &&
                System.currentTimeMillis() - lastLocalCameraChangeAtMs >= LOCAL_MEDIA_STATE_GRACE_MS
            ) {
                failSafeDisableWebcam(
                    "moderator",
                    "Модератор выключил вашу камеру",
                )
            }
            return
        }
        mutex.withLock {
            val previous = remoteMediaStates[userId] ?: RemoteMediaState()
            remoteMediaStates[userId] = VoiceVideoClassification.mergeMediaState(previous, event)
            refreshParticipantsVideoUiLocked()
        }
    }

    /**
     * A remote user with no known media state is treated as camera-on, so a video track can show
     * before any state arrives. Screen sharing has no such default.
     */
    private fun resolveWebcamTrack(userId: String, isLocalSession: Boolean): VideoTrack? {
        if (isLocalSession) return if (localWebcamOn) cameraController?.getVideoTrack() else null
        val media = remoteMediaStates[userId] ?: RemoteMediaState(webcamOn = true)
        if (!media.webcamOn) return null
        return remoteVideoRegistry.resolve(userId, media).first
    }

    private fun resolveScreenTrack(userId: String, isLocalSession: Boolean): VideoTrack? {
        if (isLocalSession) return if (localScreenSharing) screenShareController?.videoTrack else null
        val media = remoteMediaStates[userId] ?: return null
        if (!media.screenSharing) return null
        return remoteVideoRegistry.resolve(userId, media).second
    }

    /**
     * Recomputes each row's camera and screen flags and tracks. Remote rows without a stored media
     * state keep their current flags. The screen stage is chosen from the same updated rows.
     */
    internal fun refreshParticipantsVideoUiLocked() = _ui.update { current ->
        val updatedParticipants = current.participants.map { participant ->
            val media = if (participant.isLocalSession) null else remoteMediaStates[participant.userId]
            participant.copy(
                webcamOn = when {
                    participant.isLocalSession -> localWebcamOn
                    media != null -> media.webcamOn
                    else -> participant.webcamOn
                },
                screenSharing = when {
                    participant.isLocalSession -> localScreenSharing
                    media != null -> media.screenSharing
                    else -> participant.screenSharing
                },
                webcamVideoTrack = resolveWebcamTrack(participant.userId, participant.isLocalSession),
                screenVideoTrack = resolveScreenTrack(participant.userId, participant.isLocalSession),
            )
        }
        val screen = screenStageFromParticipants(updatedParticipants)
        current.copy(
            participants = updatedParticipants,
            webcamOn = localWebcamOn,
            screenSharing = localScreenSharing,
            screenStageUserId = screen.first,
            screenStageDisplayName = screen.second,
            screenStageTrack = screen.third,
        )
    }

    private fun updateScreenStageFromParticipants(participants: List<AdvancedVoiceUiParticipant>) {
        val screen = screenStageFromParticipants(participants)
        _ui.update { current -> current.copy(
            screenStageUserId = screen.first,
            screenStageDisplayName = screen.second,
            screenStageTrack = screen.third,
        ) }
    }

    private fun screenStageFromParticipants(
        participants: List<AdvancedVoiceUiParticipant>,
    ): Triple<String?, String?, VideoTrack?> {
        // The first row that shares and has a track wins. Rows are ordered local first, so the
        // local share is chosen over a remote one.
        val sharing = participants.firstOrNull { it.screenSharing && it.screenVideoTrack != null }
        return Triple(sharing?.userId, sharing?.displayName, sharing?.screenVideoTrack)
    }

    /**
     * Detaches screen senders, refreshes the UI and stops the capture service at once. The
     * controller is stopped 150 ms later, and only if sharing has not restarted meanwhile.
     */
    internal fun stopScreenShareLocked() {
        localScreenSharing = false
        peers.values().forEach { if (!it.isClosed) it.clearVideoTrack(screen = true) }
        refreshParticipantsVideoUiLocked()
        VoiceScreenCaptureService.stop(appContext)
        VoiceTopicDiag.log("VOICE_SCREEN", "screen off")
        scope.launch {
            delay(150)
            mutex.withLock {
                if (!localScreenSharing) screenShareController?.stop()
            }
        }
    }

    /**
     * Routes each signal kind to its handler. Every kind is listed, so adding a kind breaks
     * compilation here.
     */
    internal suspend fun onSignal(event: VoiceSignalEvent) = when (event.kind) {
        VoiceSignalEvent.Kind.Offer -> handleOffer(event)
        VoiceSignalEvent.Kind.Answer -> handleAnswer(event)
        VoiceSignalEvent.Kind.Ice -> handleIce(event)
        VoiceSignalEvent.Kind.RenegotiateRequest -> handleRenegotiateRequest(event)
    }

    // Handles an incoming remote offer: queues it until local audio is ready, resolves glare
    // (perfect negotiation with polite/impolite roles), then applies the offer and sends the answer.
    private suspend fun handleOffer(event: VoiceSignalEvent) {
        // Offers that arrive before local audio is ready are stored rather than dropped. This
        // check runs under the mutex.
        mutex.withLock {
            if (!localAudioReady) {
                pendingOffers.add(event)
                return
            }
        }
        // Offers were queued before these checks, so a queued offer without an SDP or type is
        // dropped only when it is replayed.
        val remoteId = VoiceNegotiation.normalizeId(event.fromUserId)
        val sdp = event.sdp ?: return
        val sdpType = event.sdpType ?: return

        mutex.withLock {
            val ident = identity ?: return
            val track = localAudioTrack ?: return
            // An offer from a user without a peer creates one with an empty client id.
            var session = peers[remoteId] ?: createPeerLocked(remoteId, track)

            val videoOfferNow = VoiceSdpHelper.sdpHasActiveVideo(sdp)
            val sinceAnswer = System.currentTimeMillis() - session.lastAnswerAtMs
            // Repeated offers to a peer whose media is already working can be dropped by the storm
            // guard. Whether the offer carries active video is part of that decision.
            if (VoiceRenegotiationGuard.shouldSuppressOfferAsStorm(
                    hasRemoteAudioTrack = session.hasRemoteAudioTrack,
                    transportHealthy = session.isTransportHealthy(),
                    signalingStable = session.signalingState() == PeerConnection.SignalingState.STABLE,
                    msSinceLastAnswer = sinceAnswer,
                    offerSdpHasVideo = videoOfferNow,
                )
            ) {
                VoiceTopicDiag.log(
                    "ADV_VOICE_OFFER_IGNORE",
                    "remoteId=$remoteId reason=media_ready_renegotiation_storm",
                )
                return
            }

            val impolite = !VoiceNegotiation.isPolitePeer(meUserId, remoteId)
            val remoteOfferAllowed =
                !session.makingOffer &&
                    (session.signalingState() == PeerConnection.SignalingState.STABLE || session.isSettingRemoteAnswerPending)

            // The impolite side drops an offer that collides with its own negotiation.
            if (impolite) {
                if (!remoteOfferAllowed) {
                    VoiceTopicDiag.log("ADV_VOICE_GLARE", "impolite ignore offer from=$remoteId")
                    return
                }
            }
            // The polite side rolls back its own pending state. If rollback is not supported, the
            // peer is closed and rebuilt, so the offer is applied to a fresh connection.
            if (!impolite && !remoteOfferAllowed && session.signalingState() != PeerConnection.SignalingState.STABLE) {
                VoiceTopicDiag.log("ADV_VOICE_GLARE", "polite rollback from=$remoteId")
                if (!session.rollbackIfSupported()) {
                    closePeerLocked(session)
                    peers.remove(remoteId)
                    session = createPeerLocked(remoteId, track)
                }
            } else if (session.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                // A peer with no recorded offer time counts as infinitely old, so the remote offer
                // wins.
                val localAgeMs = if (session.localOfferAtMs == 0L) {
                    Long.MAX_VALUE
                } else {
                    System.currentTimeMillis() - session.localOfferAtMs
                }
                // The offer owner keeps its own offer if it is under 2.5 s old. For example, a
                // local offer 1000 ms old makes the remote one be ignored, while at 3000 ms the
                // local offer is rolled back and the remote one is applied.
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

            val finalPeer = session
            runCatching {
                // Mids announced with the offer are stored before the offer is applied.
                event.webcamMid?.let { mid ->
                    val st = remoteMediaStates[remoteId] ?: RemoteMediaState()
                    remoteMediaStates[remoteId] = st.copy(webcamMid = mid)
                }
                event.screenMid?.let { mid ->
                    val st = remoteMediaStates[remoteId] ?: RemoteMediaState()
                    remoteMediaStates[remoteId] = st.copy(screenMid = mid)
                }
                val remoteOffer = SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpType), sdp)
                val answer = finalPeer.applyRemoteOfferAndAnswer(remoteOffer)
                // Candidates queued before the remote description existed are applied right after
                // it is set.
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

    /**
     * An answer for an unknown peer is dropped. On success, queued ICE for that peer is flushed.
     * Errors are only logged.
     */
    private suspend fun handleAnswer(event: VoiceSignalEvent) {
        val remoteId = VoiceNegotiation.normalizeId(event.fromUserId)
        val sdp = event.sdp ?: return
        val sdpType = event.sdpType ?: return
        mutex.withLock {
            val session = peers.get(remoteId) ?: return
            try {
                session.applyRemoteAnswer(
                    SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpType), sdp),
                )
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
            // Failures to add a candidate are swallowed.
            runCatching {
                session.addRemoteIce(
                    if (event.candidateEnd) null else event.candidateJson,
                )
            }
        }
    }

    /**
     * Only the side that owns offers acts: it rebuilds the peer, keeping its client id and
     * dropping queued ICE, then offers 200 ms later. Requests are ignored while leaving or without
     * a microphone track.
     */
    private suspend fun handleRenegotiateRequest(event: VoiceSignalEvent) {
        val remoteId = VoiceNegotiation.normalizeId(event.fromUserId)
        if (remoteId.isEmpty()) return
        val offerOwner = VoiceNegotiation.shouldOffer(meUserId, remoteId)
        if (!VoiceNegotiation.shouldOffer(meUserId, remoteId) || !VoiceRenegotiationGuard.shouldOfferOwnerHonorRenegotiateRequest(offerOwner)) {
            VoiceTopicDiag.log("ADV_VOICE_RENEGOTIATE_REQUEST_IGNORE", "from=$remoteId reason=not_offer_owner")
            return
        }

        VoiceTopicDiag.log("ADV_VOICE_RENEGOTIATE_REQUEST_RECEIVE", "from=$remoteId")

        mutex.withLock {
            if (_ui.value.connection == AdvancedVoiceConnectionUi.Leaving) return@withLock
            val audioTrack = localAudioTrack ?: return@withLock
            val existing = peers.remove(remoteId)
            val clientId = existing?.remoteClientId.orEmpty()
            existing?.let { closePeerLocked(it) }
            iceQueue.clearPeer(remoteId)
            createPeerLocked(remoteId, audioTrack, clientId)
        }
        delay(200)
        maybeOffer(remoteId)
    }

    /**
     * Drains all queued candidates for this peer, and one failing candidate does not stop the
     * rest.
     */
    private suspend fun flushIceLocked(session: AdvancedVoicePeerSession) {
        val batch = iceQueue.drain(session.remoteUserId)
        if (batch.isEmpty()) return
        VoiceTopicDiag.log("ADV_VOICE_ICE_FLUSH", "remoteId=${session.remoteUserId} count=${batch.size}")
        batch.forEach { json ->
            runCatching { session.addRemoteIce(json) }
        }
    }

    /**
     * Takes the queue under the lock but handles each offer outside it, since handleOffer takes
     * the mutex. An offer that arrives while audio is still not ready goes back into the queue.
     */
    private suspend fun flushPendingOffers() {
        val queued = mutex.withLock {
            pendingOffers.toList().also { pendingOffers.clear() }
        }
        queued.forEach { handleOffer(it) }
    }

    /**
     * Replaces the peer for a remote user while keeping its client id. The offer owner offers
     * after 800 ms. The other side sends a renegotiate request, re-checks the same generation
     * after 2.5 s, and then calls maybeOffer whatever that check found.
     */
    internal suspend fun recreatePeerBounded(remoteId: String) {
        mutex.withLock {
            if (_ui.value.connection == AdvancedVoiceConnectionUi.Leaving) return
            val track = localAudioTrack ?: return
            val id = identity ?: return
            val previousRemoteClientId = peers.remove(remoteId)?.let { old ->
                val cid = old.remoteClientId
                closePeerLocked(old)
                cid
            } ?: ""
            iceQueue.clearPeer(remoteId)
            val fresh = createPeerLocked(remoteId, track, previousRemoteClientId)
            val expectedGeneration = fresh.generation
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
                scope.launch {
                    delay(2500L)
                    mutex.withLock {
                        val current = peers[remoteId]
                        if (current != null && current.generation == expectedGeneration && !current.isClosed) {
                            if (!current.isTransportHealthy()) {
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

    /**
     * Removes the job under the lock and cancels it outside it.
     */
    private fun cancelPeerDisconnectGrace(remoteId: String) {
        synchronized(peerDisconnectGraceJobs) { peerDisconnectGraceJobs.remove(remoteId) }?.cancel()
    }

    private fun cancelAllPeerDisconnectGrace() {
        synchronized(peerDisconnectGraceJobs) {
            peerDisconnectGraceJobs.values.forEach { it.cancel() }
            peerDisconnectGraceJobs.clear()
        }
    }

    /**
     * Arms one grace job per normalized remote id. After 8 s it recreates the peer only if it is
     * still DISCONNECTED or FAILED and no camera stop is under way, and otherwise it defers.
     * Recreation runs outside the lock because recreatePeerBounded takes the mutex.
     */
    internal fun schedulePeerDisconnectGrace(remoteId: String) {
        val rid = VoiceNegotiation.normalizeId(remoteId)
        if (rid.isEmpty() || synchronized(peerDisconnectGraceJobs) { peerDisconnectGraceJobs.containsKey(rid) }) return
        val cameraStopping = cameraController?.cameraStopIntentional == true || webcamToggleInFlight
        VoiceLifecycleDiag.log(
            "PEER_DISCONNECT_GRACE_ARM",
            "pc_disconnected",
            topicId = identity?.topicId,
            cameraState = cameraController?.getState()?.name,
            voiceSessionState = _ui.value.connection.name,
            peerCount = peers.size
        )
        if (!VoicePeerDisconnectPolicy.allowDisconnectGraceRecreate(
                webcamToggleInFlight = webcamToggleInFlight,
                cameraStopIntentional = cameraController?.cameraStopIntentional == true
            )
        ) {
            VoiceTopicDiag.log(
                "ADV_VOICE_PC_STATE",
                "remoteId=$rid grace deferred cameraStopping=$cameraStopping"
            )
        }
        // After the grace period, rebuild the peer only if it is still disconnected or failed.
        val graceJob = scope.launch {
            delay(8000L)
            synchronized(peerDisconnectGraceJobs) { peerDisconnectGraceJobs.remove(rid) }
            val shouldRecreate = mutex.withLock {
                if (_ui.value.connection == AdvancedVoiceConnectionUi.Leaving) return@withLock false
                val peer = peers[rid] ?: return@withLock false
                if (peer.isClosed) return@withLock false
                when (peer.pc.connectionState()) {
                    PeerConnection.PeerConnectionState.CONNECTED,
                    PeerConnection.PeerConnectionState.CONNECTING -> return@withLock false
                    PeerConnection.PeerConnectionState.DISCONNECTED,
                    PeerConnection.PeerConnectionState.FAILED -> Unit
                    else -> return@withLock false
                }
                if (VoicePeerDisconnectPolicy.allowDisconnectGraceRecreate(
                        webcamToggleInFlight = webcamToggleInFlight,
                        cameraStopIntentional = cameraController?.cameraStopIntentional == true
                    )
                ) {
                    VoiceLifecycleDiag.log(
                        "PEER_CONNECTION_CLOSE",
                        "pc_disconnected_grace_expired",
                        topicId = identity?.topicId,
                        voiceSessionState = _ui.value.connection.name,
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
                    scope.launch { rescheduleAfterDelay(rid) }
                    false
                }
            }
            if (shouldRecreate) {
                recreatePeerBounded(rid)
            }
        }
        synchronized(peerDisconnectGraceJobs) {
            // If another job for the same id was registered since the check above, this new one is
            // cancelled and the existing one is kept.
            if (peerDisconnectGraceJobs.containsKey(rid)) graceJob.cancel() else peerDisconnectGraceJobs[rid] = graceJob
        }
    }

    /**
     * Same as the Locked variant. Neither takes the mutex.
     */
    private fun cancelConnectTimeout(reason: String) = cancelConnectTimeoutLocked(reason)

    /**
     * Logs only when a timeout was actually pending.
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

    /**
     * Replaces any earlier timeout. awaitConnectTimeout receives the attempt, epoch and identity
     * it applies to.
     */
    private fun scheduleConnectTimeout(id: VoiceSessionIdentity, epoch: Long, attemptId: Long) {
        connectTimeoutJob?.cancel()
        VoiceTopicDiag.log("ADV_VOICE_TIMEOUT_ARM", "attemptId=$attemptId epoch=$epoch")
        VoiceTopicDiag.log("ADV_VOICE_TRACE_11_TIMEOUT_ARM", "attemptId=$attemptId")
        connectTimeoutJob = scope.launch {
            awaitConnectTimeout(attemptId = attemptId, epoch = epoch, id = id)
        }
    }

    /**
     * At most one activity loop runs: a new start cancels the previous one.
     */
    private fun startActivityLoop(id: VoiceSessionIdentity, epoch: Long) {
        activityJob?.cancel()
        activityJob = scope.launch {
            runActivityLoop(this@AdvancedVoiceSessionManager, epoch, id)
        }
    }

    /**
     * Expects the caller to hold mutex.
     */
    private fun releaseLocalMediaLocked() {
        // Stops capture-level callbacks first, so no speaking update arrives during release.
        levelListener?.let { VoiceCaptureLevelBus.removeListener(it) }
        levelListener = null
        speakingDetector.reset()
        localSpeaking = false
        localAudioTrack?.setEnabled(false)
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
        localAudioReady = false
        localWebcamOn = false
        localScreenSharing = false
        // Обнулить video-sender на каждом активном peer
        peers.values().forEach { s ->
            if (!s.isClosed) {
                s.clearVideoTrack()
                s.clearVideoTrack(screen = true)
            }
        }
        refreshParticipantsVideoUiLocked()
        cameraController?.stop()
        cameraController = null
        // The capture service is stopped only if a screen controller existed or sharing was on.
        val hadScreen = screenShareController != null || localScreenSharing
        screenShareController?.stop()
        screenShareController = null
        if (hadScreen) VoiceScreenCaptureService.stop(appContext)
        remoteMediaStates.clear()
        remoteVideoRegistry.clearAll()
        pendingRenegotiations.clear()
        audioRoute?.restore()
        audioRoute = null
        // Peers close after audio routing is restored. Queued ICE and offers are then dropped so
        // nothing reaches a later session.
        peers.clear().forEach(::closePeerLocked)
        iceQueue.clearAll()
        pendingOffers.clear()
        // Deafen and the PTT hold are reset. Mute, saved mute and peer volumes are kept.
        localDeafened = false
        pttHeld = false
        VoiceCallService.stop(appContext)
    }

    /**
     * Removing a user's remote video and refreshing the UI before closing the session keeps rows
     * from showing a track of a closed peer.
     */
    private fun closePeerLocked(session: AdvancedVoicePeerSession) {
        remoteVideoRegistry.clearUser(session.remoteUserId)
        refreshParticipantsVideoUiLocked()
        session.close()
    }

    /**
     * Stops all jobs and collectors, optionally sends a leave, unpins the chat, releases media and
     * forgets the client id. It expects the mutex to be held.
     */
    internal fun teardownLocked(reason: String, emitLeave: Boolean) {
        // The leave cue plays only if a roster was seen in this session.
        if (soundRoster != null) {
            roomSounds.play("leave")
        }
        soundRoster = null
        VoiceTopicDiag.log("ADV_VOICE_LEAVE", "reason=$reason")
        VoiceLifecycleDiag.log(
            event = if (emitLeave) "VOICE_LEAVE_EMIT" else "VOICE_SESSION_STOP",
            reason = reason,
            topicId = identity?.topicId,
            cameraState = cameraController?.getState()?.name,
            voiceSessionState = _ui.value.connection.name,
            peerCount = peers.size(),
        )
        cancelAllPeerDisconnectGrace()
        connectTimeoutJob?.cancel()
        activityJob?.cancel()
        collectorsJob?.cancel()
        collectorsJob = null
        val id = identity
        // The leave is sent before media is released, while the identity is still known.
        if (emitLeave && id != null) {
            realtime.emitVoiceLeave(id.chatId, id.topicId)
        }
        id?.let { realtime.unpinVoiceChat(it.chatId) }
        releaseLocalMediaLocked()
        localClientId = null
        joinedServer = false
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 12_000L
        private const val LOCAL_OFFER_STALE_MS = 2_500L
        private const val LOCAL_CHANGE_GUARD_MS = 3_000L
        private const val ACTIVITY_INTERVAL_MS = 60_000L
        private const val MAX_ROOM_EVENTS = 40
        private const val SCREEN_SERVICE_START_TIMEOUT_MS = 3_000L
        private const val SCREEN_DISPOSE_DELAY_MS = 150L

        /**
         * Together with FIRST_FRAME_POLL_ATTEMPTS this gives at most 15 × 500 ms = 7.5 s of
         * waiting for the first camera frame.
         */
        private const val FIRST_FRAME_POLL_MS: Long = 500L
        private const val FIRST_FRAME_POLL_ATTEMPTS: Int = 15

        /**
         * Tag for the debug log written when local media state is sent.
         */
        private const val TAG = "LORROLIA_MEDIA_STATE"

        /** Минимальный интервал после локального переключения камеры, прежде чем принять её выключение извне. */
        private const val LOCAL_MEDIA_STATE_GRACE_MS = 3_000L
    }
}
