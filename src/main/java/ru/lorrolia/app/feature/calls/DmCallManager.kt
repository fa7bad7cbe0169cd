/*
 * Runs a one-to-one direct-message call in which user actions and realtime dm-call events both
 * pass through one mutex that guards the session id, the peer connection, local audio and video
 * resources and the published UI state. On the calling side, start emits dm-call:start, and the
 * ack or a dm-call:accepted event supplies the session id. On the receiving side, an incoming
 * event or a push sets the Incoming phase and rings, and accept emits dm-call:accept. On either
 * side a matching dm-call:accepted event calls beginMediaLocked, which builds the audio track and
 * peer session, then has the caller offer or the callee answer a buffered offer. Camera and screen
 * share exclusively drive the local video, and each change emits a media-update and renegotiates.
 * finishLocked tears everything down and shows the Ended phase briefly before the UI returns to
 * idle.
 */
package ru.lorrolia.app.feature.calls

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.feature.advanced.voice.AdvancedVoicePeerSession
import ru.lorrolia.app.feature.advanced.voice.VoiceAudioPrefs
import ru.lorrolia.app.feature.advanced.voice.VoiceAudioRouteHelper
import ru.lorrolia.app.feature.advanced.voice.VoiceCallService
import ru.lorrolia.app.feature.advanced.voice.VoiceCameraController
import ru.lorrolia.app.feature.advanced.voice.VoiceIceConfig
import ru.lorrolia.app.feature.advanced.voice.VoicePeerConnectionFactoryHolder
import ru.lorrolia.app.feature.advanced.voice.VoiceScreenCaptureService
import ru.lorrolia.app.feature.advanced.voice.VoiceScreenProfile
import ru.lorrolia.app.feature.advanced.voice.VoiceScreenShareController

/**
 * Звонок 1-на-1 в личных сообщениях. Сигналинг идёт через события dm-call:*,
 * а [mutex] защищает обработку событий, жизненный цикл peer/трека и переходы состояния.
 */
class DmCallManager(
    context: Context,
    private val realtime: LorroliaRealtimeClient,
    private val rest: LorroliaRest,
    private val meUserId: String,
    val isPremium: Boolean = false,
) {
    /**
     * The application context is kept so that no shorter-lived context is retained by a manager
     * whose scope outlives screens.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps a failed child such as a user action from cancelling the scope. Work
     * that must run on the main thread switches there with withContext(Dispatchers.Main).
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Every helper whose name ends in Locked assumes the caller already holds this lock. Because
     * Mutex is not reentrant, such helpers must never take it again themselves.
     */
    private val mutex = Mutex()

    /**
     * A whole new DmCallUi replaces this value when a call starts, ends or is dismissed. Single
     * fields are changed through copy, so fields not named keep their current values.
     */
    private val _ui = MutableStateFlow(DmCallUi())
    val ui: StateFlow<DmCallUi> = _ui.asStateFlow()

    // Текущая сессия.
    private var callSessionId: String? = null
    /**
     * Signal payloads include dialogId only when it is non-null. A push with a blank dialog stores
     * null here.
     */
    private var dialogId: String? = null
    /**
     * The peer is created in beginMediaLocked and closed and nulled in resetLocked. Camera and
     * screen-share actions return early while it is null.
     */
    private var peer: AdvancedVoicePeerSession? = null
    /**
     * The audio source, track and route are created together on Main in beginMediaLocked, and
     * resetLocked disposes or restores all three.
     */
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var audioRoute: VoiceAudioRouteHelper? = null

    /**
     * This flag makes beginMediaLocked run once per session, so a repeated accepted event does not
     * build a second peer.
     */
    private var mediaStarted = false
    /**
     * This flag limits dm-call:media-state to at most one send per session, even though both the
     * connection-state callback and the remote-audio callback try to report.
     */
    private var mediaReported = false
    /**
     * Incoming ICE is applied directly only once this is true. Until then candidates wait in
     * pendingIce.
     */
    private var remoteDescriptionSet = false
    /**
     * isCaller decides who sends the first offer, which side is polite, and which side keeps its
     * own offer when both sides offer at once.
     */
    private var isCaller = false
    /**
     * The list holds serialized candidates in arrival order, including null entries for events
     * without a candidate object. It is emptied by flushIceLocked or resetLocked.
     */
    private val pendingIce = ArrayList<String?>()
    /**
     * An offer that arrives before the peer exists waits here and is answered at the end of
     * beginMediaLocked.
     */
    private var pendingOffer: SessionDescription? = null

    /**
     * The ringtone is set by startRinging and stopped and cleared by stopRinging, which accept,
     * the accepted event and resetLocked call.
     */
    private var ringtone: Ringtone? = null
    private var screen: VoiceScreenShareController? = null
    private var camera: VoiceCameraController? = null

    /**
     * This job is the automatic dismissal of the Ended screen. resetLocked cancels it whenever a
     * new call or teardown starts.
     */
    private var endedJob: Job? = null

    /**
     * The last remote video track is kept even while hidden, so a later media-update announcing
     * video can show it without waiting for a new track.
     */
    private var remoteVideoTrack: VideoTrack? = null
    /**
     * This flag starts true, so a remote track that arrives before any media-update is shown at
     * once.
     */
    private var remoteVideoExpected = true

    /**
     * Each event gets its own child started UNDISPATCHED, so it asks for the mutex immediately in
     * arrival order. The fair Mutex then handles events first come, first served, and the
     * collector is free to receive the next event while a handler suspends.
     */
    private val eventsJob = scope.launch {
        realtime.dmCallEvents.collect { (name, body) ->
            launch(start = CoroutineStart.UNDISPATCHED) { mutex.withLock { onEvent(name, body) } }
        }
    }

    /**
     * This is a getter, so every read rebuilds the profile from the current quality preference and
     * premium flag. A changed setting therefore applies to the next screen share.
     */
    private val screenProfile: VoiceScreenProfile
        get() = VoiceScreenProfile.forChoice(VoiceAudioPrefs(appContext).screenQuality, isPremium)

    // ─── Действия пользователя
    fun start(peerId: String, peerName: String, peerAvatarKey: String?) {
        // A start request is ignored unless the phase is Idle or Ended, so a second tap during a
        // call does nothing. resetLocked clears leftovers such as a pending Ended dismissal.
        scope.launch {
            mutex.withLock {
                val phase = _ui.value.phase
                if (phase != DmCallPhase.Idle && phase != DmCallPhase.Ended) return@withLock
                resetLocked()
                isCaller = true
                _ui.value = DmCallUi(
                    phase = DmCallPhase.Outgoing,
                    peerId = peerId,
                    peerName = peerName,
                    peerAvatarKey = peerAvatarKey,
                )
                // Each start call sends a fresh random clientRequestId.
                val payload = JSONObject()
                    .put("targetUserId", peerId)
                    .put("clientRequestId", UUID.randomUUID().toString())
                // The ack callback runs outside the lock, so it launches a new coroutine and locks
                // again before touching session state.
                realtime.emitDmCall("dm-call:start", payload) { ack ->
                    scope.launch {
                        mutex.withLock {
                            val sid = ack?.str("callSessionId")
                            if (ack != null && ack.optBoolean("ok") && sid != null) {
                                // An id already adopted from dm-call:accepted is kept, so only a
                                // still-unknown id is filled from the ack.
                                if (callSessionId == null) callSessionId = sid
                                ack.str("dialogId")?.let { dialogId = it }
                            } else if (_ui.value.phase == DmCallPhase.Outgoing) {
                                // A failed or missing ack ends the call only if it is still
                                // Outgoing. endMessage maps known reasons to a text, and
                                // finishLocked falls back to its generic ended text for null or
                                // unknown reasons.
                                finishLocked(endMessage(ack?.str("reason")))
                            }
                        }
                    }
                }
            }
        }
    }

    /** Входящий звонок из push-уведомления. */
    fun onPushIncoming(sessionId: String, callerId: String, dialog: String) {
        // A push is handled like dm-call:incoming, but the caller's id stands in for the name
        // until the profile request returns.
        scope.launch {
            mutex.withLock {
                if (_ui.value.phase != DmCallPhase.Idle && _ui.value.phase != DmCallPhase.Ended) return@withLock
                resetLocked()
                callSessionId = sessionId
                dialogId = dialog.ifBlank { null }
                isCaller = false
                _ui.value = DmCallUi(
                    phase = DmCallPhase.Incoming,
                    peerId = callerId,
                    peerName = callerId, // пока профиль не загружен, показываем id
                )
                startRinging()
            }
            // Профиль грузим вне мьютекса и применяем, только если сессия не сменилась.
            val profile = rest.get("users/$callerId/profile").json?.optJSONObject("profile")
            mutex.withLock {
                // The profile request runs without the lock, so its result is applied only if the
                // session captured at entry is still current. A call declined or replaced
                // meanwhile discards the result. A missing profile leaves the id as the name.
                if (callSessionId == sessionId && profile != null) {
                    _ui.value = _ui.value.copy(
                        peerName = profile.str("nickname") ?: profile.str("displayId") ?: callerId,
                        peerAvatarKey = profile.str("profileAvatarKey"),
                    )
                }
            }
        }
    }

    /**
     * With no known session the locked block yields null and the whole action exits. Otherwise
     * ringing stops and the phase becomes Connecting before the socket wait, so the UI reacts at
     * once.
     */
    fun accept() {
        scope.launch {
            val sid = mutex.withLock {
                val s = callSessionId ?: return@withLock null
                stopRinging()
                _ui.value = _ui.value.copy(phase = DmCallPhase.Connecting)
                s
            } ?: return@launch
            // Ждём подключения сокета, но не дольше ACCEPT_CONNECT_WAIT_MS.
            var waited = 0L
            // The socket is polled every 200 ms for up to 8,000 ms, at most 40 polls. After the
            // timeout dm-call:accept is emitted anyway. Media is not started here but when the
            // server's dm-call:accepted reaches onEvent.
            while (!realtime.isConnected && waited < ACCEPT_CONNECT_WAIT_MS) {
                delay(ACCEPT_POLL_MS)
                waited += ACCEPT_POLL_MS
            }
            realtime.emitDmCall(
                "dm-call:accept",
                JSONObject().put("callSessionId", sid),
            ) { ack ->
                if (ack?.optBoolean("ok") != true) {
                    // Any ack that is not ok=true, including a null ack, ends the call with a
                    // message mapped from its reason.
                    scope.launch { mutex.withLock { finishLocked(endMessage(ack?.str("reason"))) } }
                }
            }
        }
    }

    fun decline() {
        // dm-call:decline is sent only when a session id is known. The local call is finished
        // either way with no specific message, so the generic ended text is shown if a call was
        // active.
        val sid = callSessionId
        scope.launch {
            mutex.withLock {
                if (sid != null) {
                    realtime.emitDmCall("dm-call:decline", JSONObject().put("callSessionId", sid), null)
                }
                finishLocked(endMessage = null)
            }
        }
    }

    fun hangUp() {
        scope.launch {
            mutex.withLock {
                val sid = callSessionId
                if (sid != null) {
                    // An Outgoing call that was not yet accepted is cancelled, and any other phase
                    // sends dm-call:end. The local teardown follows in both cases.
                    val event = if (_ui.value.phase == DmCallPhase.Outgoing) "dm-call:cancel" else "dm-call:end"
                    realtime.emitDmCall(event, JSONObject().put("callSessionId", sid), null)
                }
                finishLocked(endMessage = null)
            }
        }
    }

    /**
     * The muted flag flips even before media exists. beginMediaLocked enables the new track from
     * this flag, so a mute chosen during ringing still applies.
     */
    fun toggleMute() {
        scope.launch {
            mutex.withLock {
                val newMuted = !_ui.value.muted
                runCatching { audioTrack?.setEnabled(!newMuted) }
                _ui.value = _ui.value.copy(muted = newMuted)
            }
        }
    }

    /**
     * Like mute, the speaker flag is recorded without an audio route, and beginMediaLocked applies
     * it when the route is created.
     */
    fun toggleSpeaker() {
        scope.launch {
            mutex.withLock {
                val newSpeaker = !_ui.value.speakerOn
                audioRoute?.setSpeakerOn(newSpeaker)
                _ui.value = _ui.value.copy(speakerOn = newSpeaker)
            }
        }
    }

    /**
     * Turning the camera on first stops any screen share, so only one local video source feeds the
     * peer. The controller is reused if present and started on Main. Success attaches the track,
     * announces it and renegotiates. Failure keeps the camera off and sets an error message.
     */
    fun toggleCamera() {
        scope.launch {
            mutex.withLock {
                val p = peer ?: return@withLock
                if (_ui.value.cameraOn) {
                    stopCameraLocked(p)
                    announceVideoLocked()
                    sendOfferLocked()
                } else {
                    stopScreenLocked(p)
                    val c = camera ?: VoiceCameraController(
                        appContext,
                        VoicePeerConnectionFactoryHolder.get(appContext),
                    ).also { camera = it }
                    val result = withContext(Dispatchers.Main) { c.start() }
                    if (result is VoiceCameraController.StartResult.Success) {
                        p.ensureVideoTrack(result.track)
                        _ui.value = _ui.value.copy(
                            cameraOn = true,
                            localVideo = result.track,
                            cameraFront = c.frontFacing,
                            message = null,
                        )
                        announceVideoLocked()
                        sendOfferLocked()
                    } else {
                        _ui.value = _ui.value.copy(
                            localVideo = null,
                            cameraOn = false,
                            message = "Не удалось включить камеру",
                        )
                    }
                }
            }
        }
    }

    /**
     * This runs without the mutex, and the facing result is written with an atomic update of the
     * UI state.
     */
    fun switchCamera() {
        val c = camera ?: return
        c.switchCamera { front -> _ui.update { it.copy(cameraFront = front) } }
    }

    /**
     * Nothing happens when the camera is already off. The track is detached from the peer and the
     * UI first, then after TRACK_RELEASE_DELAY_MS (150 ms) the controller is stopped on Main.
     * Because the field is nulled, the next camera start builds a new controller.
     */
    private suspend fun stopCameraLocked(p: AdvancedVoicePeerSession) {
        if (!_ui.value.cameraOn) return
        p.clearVideoTrack()
        _ui.value = _ui.value.copy(cameraOn = false, localVideo = null)
        delay(TRACK_RELEASE_DELAY_MS)
        val c = camera
        camera = null
        withContext(Dispatchers.Main) { c?.stop() }
    }

    /**
     * Nothing happens when no share is active. The steps mirror stopCameraLocked and also stop the
     * capture foreground service after the controller.
     */
    private suspend fun stopScreenLocked(p: AdvancedVoicePeerSession) {
        if (!_ui.value.screenSharing) return
        p.clearVideoTrack()
        _ui.value = _ui.value.copy(screenSharing = false, localVideo = null)
        delay(TRACK_RELEASE_DELAY_MS)
        val s = screen
        screen = null
        withContext(Dispatchers.Main) { s?.stop() }
        VoiceScreenCaptureService.stop(appContext)
    }

    /**
     * Any camera is stopped first. The capture service is started, and the code waits up to 3,000
     * ms for awaitScreenShareReady. A null from withTimeoutOrNull, on timeout, skips capture and
     * takes the failure branch.
     */
    fun startScreenShare(projection: Intent) {
        scope.launch {
            mutex.withLock {
                val p = peer ?: return@withLock
                stopCameraLocked(p)
                VoiceScreenCaptureService.start(appContext)
                val started = withTimeoutOrNull(SCREEN_SERVICE_START_TIMEOUT_MS) {
                    awaitScreenShareReady()
                }
                // The controller's end callback launches onScreenCaptureEnded, which takes the
                // mutex itself, so it is safe to call from outside this locked block.
                val controller = VoiceScreenShareController(
                    appContext,
                    VoicePeerConnectionFactoryHolder.get(appContext),
                ) { scope.launch { onScreenCaptureEnded() } }
                // screenShareTrack runs on Main, and a null track is treated like a service
                // timeout.
                val track = if (started != null) {
                    withContext(Dispatchers.Main) { screenShareTrack(controller, projection) }
                } else null
                if (track != null) {
                    screen = controller
                    p.ensureVideoTrack(track)
                    // Bitrate and frame rate come from the current screen profile. Each read of
                    // screenProfile rebuilds it from preferences.
                    p.applyScreenEncoding(
                        screenProfile.maxBitrateBps,
                        screenProfile.frameRate,
                        false,
                    )
                    _ui.value = _ui.value.copy(screenSharing = true, message = null)
                    announceVideoLocked()
                    sendOfferLocked()
                } else {
                    // On failure the service started above is stopped and the new controller is
                    // dropped without being stored, so the screen field keeps its earlier value.
                    VoiceScreenCaptureService.stop(appContext)
                    _ui.value = _ui.value.copy(message = "Не удалось начать демонстрацию экрана")
                }
            }
        }
    }

    fun stopScreenShare() {
        scope.launch {
            mutex.withLock {
                val p = peer ?: return@withLock
                // stopScreenLocked returns early when nothing is shared, but the media-update and
                // offer are still sent.
                stopScreenLocked(p)
                announceVideoLocked()
                sendOfferLocked()
            }
        }
    }

    /**
     * Screen sharing takes precedence over the camera in videoSource. For example,
     * screenSharing=true with cameraOn=false sends "screen", and both false sends "none". Nothing
     * is sent without a session id.
     */
    private fun announceVideoLocked() {
        val sid = callSessionId ?: return
        val st = _ui.value
        val videoSource = when {
            st.screenSharing -> "screen"
            st.cameraOn -> "camera"
            else -> "none"
        }
        realtime.emitDmCall(
            "dm-call:media-update",
            JSONObject()
                .put("callSessionId", sid)
                .put("cameraEnabled", st.cameraOn)
                .put("screenSharing", st.screenSharing)
                .put("videoSource", videoSource),
            null,
        )
    }

    fun dismissEnded() {
        scope.launch {
            mutex.withLock {
                // The state is reset only if the call is still Ended, so a dismissal arriving
                // after a new call began leaves that call alone.
                if (_ui.value.phase == DmCallPhase.Ended) {
                    _ui.value = DmCallUi()
                }
            }
        }
    }

    /**
     * Callers run this under the mutex. Most branches drop events whose callSessionId differs from
     * the current one. An event without an id yields null, which matches only when no session is
     * known.
     */
    private suspend fun onEvent(event: String, payload: JSONObject) {
        val sid = payload.str("callSessionId")
        when (event) {
            "dm-call:incoming" -> {
                // As in start, an incoming call is ignored while another call is in any phase
                // other than Idle or Ended.
                if (_ui.value.phase != DmCallPhase.Idle && _ui.value.phase != DmCallPhase.Ended) return
                resetLocked()
                callSessionId = sid
                dialogId = payload.str("dialogId")
                isCaller = false
                val caller = payload.optJSONObject("caller")
                _ui.value = DmCallUi(
                    phase = DmCallPhase.Incoming,
                    peerId = payload.str("callerUserId").orEmpty(),
                    peerName = caller?.str("nickname")
                        ?: caller?.str("displayName")
                        ?: caller?.str("displayId")
                        ?: payload.str("callerUserId").orEmpty(),
                    peerAvatarKey = caller?.str("profileAvatarKey") ?: caller?.str("avatarKey"),
                )
                startRinging()
            }
            "dm-call:accepted" -> {
                // The event is accepted when the session matches, or when no session id is known
                // yet while an outgoing call is ringing. The second case covers the caller, whose
                // start ack may not have arrived.
                // The id from the event is then adopted, and the later ack will not overwrite it.
                if (callSessionId == null && _ui.value.phase != DmCallPhase.Outgoing) return
                // A differing id is rejected only when one is already known. This lets the
                // outgoing case from the comment above adopt the event's id.
                if (sid != callSessionId && callSessionId != null) return
                callSessionId = sid
                // A dialogId missing from the event keeps the value already known.
                dialogId = payload.str("dialogId") ?: dialogId
                stopRinging()
                _ui.value = _ui.value.copy(phase = DmCallPhase.Connecting)
                // The mediaStarted guard inside makes a repeated accepted event leave the existing
                // peer in place.
                beginMediaLocked()
            }
            "dm-call:offer" -> {
                // An offer with a missing or unparsable description is dropped.
                if (sid != callSessionId) return
                val offer = parseDescription(payload) ?: return
                val p = peer
                if (p == null) {
                    pendingOffer = offer // оффер пришёл раньше, чем поднялось медиа
                    return
                }
                // A non-STABLE state means a local offer is outstanding. The callee rolls it back
                // before answering, and a failed rollback is ignored and answering proceeds.
                if (p.signalingState() != PeerConnection.SignalingState.STABLE) {
                    if (isCaller) return  // при встречном оффере звонящий оставляет свой
                    runCatching { p.rollbackIfSupported() }
                }
                answerLocked(p, offer)
            }
            "dm-call:answer" -> {
                if (sid != callSessionId) return
                val answer = parseDescription(payload) ?: return
                // All three steps share one runCatching, so if applying the answer throws,
                // remoteDescriptionSet stays false and queued candidates stay queued.
                runCatching {
                    peer?.applyRemoteAnswer(answer)
                    remoteDescriptionSet = true
                    flushIceLocked()
                }
            }
            "dm-call:ice" -> {
                if (sid != callSessionId) return
                // The candidate object is re-serialized to a string, and an event without one
                // yields null, which is added or queued as is.
                val cand = payload.optJSONObject("candidate")?.toString()
                if (remoteDescriptionSet) {
                    runCatching { peer?.addRemoteIce(cand) }
                } else {
                    // Candidates are queued until a remote description is set. flushIceLocked
                    // drains them after an answer is applied or an offer is answered.
                    pendingIce += cand
                }
            }
            "dm-call:media-update" -> {
                if (sid != callSessionId) return
                // Any one signal counts as remote video. For example, cameraEnabled=false and
                // screenSharing=false with videoSource "camera" gives true, and an absent
                // videoSource with both flags false gives false.
                val remoteSharing =
                    payload.optBoolean("cameraEnabled") ||
                        payload.optBoolean("screenSharing") ||
                        payload.str("videoSource")?.let { it != "none" } == true
                _ui.value = _ui.value.copy(
                    remoteVideo = if (remoteSharing) remoteVideoTrack else null,
                )
                // The stored flag lets a remote track that arrives later follow the most recent
                // announcement.
                remoteVideoExpected = remoteSharing
            }
            "dm-call:connected" -> {
                if (sid != callSessionId) return
                // Only the server's connected event moves the phase to Connected. It also records
                // the start time for the call duration and clears any reconnecting mark.
                _ui.value = _ui.value.copy(phase = DmCallPhase.Connected, connectedAtMs = System.currentTimeMillis(), reconnecting = false)
            }
            "dm-call:peer-reconnecting" -> {
                if (sid != callSessionId) return
                _ui.value = _ui.value.copy(reconnecting = true)
            }
            "dm-call:resumed" -> {
                if (sid != callSessionId) return
                _ui.value = _ui.value.copy(reconnecting = false)
            }
            "dm-call:ended" -> {
                if (sid != callSessionId) return
                // The reason is read from "reason" first, then from "endReason".
                finishLocked(endMessage(payload.str("reason") ?: payload.str("endReason")))
            }
            "dm-call:taken" -> {
                if (sid != callSessionId) return
                // A taken call ends without a specific message, so the generic ended text is
                // shown.
                finishLocked(endMessage = null)
            }
        }
    }

    /**
     * Several server reasons collapse to the same text, for example "ring_timeout" and "timeout"
     * both give the no-answer message. Any unknown reason returns null, and finishLocked
     * substitutes its default text.
     */
    private fun endMessage(reason: String?): String? = when (reason) {
        "no_answer", "ring_timeout", "timeout" -> "Нет ответа"
        "declined" -> "Звонок отклонён"
        "busy" -> "Собеседник занят"
        "failed", "connect_timeout" -> "Не удалось соединиться"
        null -> null
        else -> null
    }

    /**
     * A missing description, type or sdp returns null. An unknown type string makes
     * fromCanonicalForm throw, which is also turned into null, so callers drop the event.
     */
    private fun parseDescription(payload: JSONObject): SessionDescription? {
        val d = payload.optJSONObject("description") ?: return null
        val type = d.str("type") ?: return null
        val sdp = d.str("sdp") ?: return null
        return runCatching {
            SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp)
        }.getOrNull()
    }

    // ─── Медиа
    private suspend fun beginMediaLocked() {
        // The flag is set before the first suspension. loadIceServers suspends while the mutex is
        // held, so other events queue until media setup finishes.
        if (mediaStarted) return
        mediaStarted = true
        val iceServers = loadIceServers()
        // The factory, audio source, track and route are created on Main. The track is enabled
        // according to the current mute flag, and the route is set from the current speaker flag.
        withContext(Dispatchers.Main) {
            val factory = VoicePeerConnectionFactoryHolder.get(appContext)
            val source = factory.createAudioSource(VoiceAudioPrefs(appContext).constraints())
            val track = factory.createAudioTrack("lorrolia_call_mic", source).apply {
                setEnabled(!_ui.value.muted)
            }
            audioSource = source
            audioTrack = track
            audioRoute = VoiceAudioRouteHelper(appContext).apply {
                enterCommunicationMode()
                setSpeakerOn(_ui.value.speakerOn)
            }
        }
        // The call service is titled with the peer's name, or a default title when the name is
        // blank.
        VoiceCallService.start(appContext, _ui.value.peerName.ifBlank { "Звонок" })

        val peerId = _ui.value.peerId
        val factory = VoicePeerConnectionFactoryHolder.get(appContext)
        val track = audioTrack ?: return
        // The callee is the polite side. The callbacks run outside the mutex. Those that change
        // state launch coroutines that lock first. Remote audio is reported for the caller at once
        // and for the callee only after it has answered. A null local candidate is sent as JSON
        // null.
        val p = AdvancedVoicePeerSession(
            remoteUserId = peerId,
            factory = factory,
            iceServers = iceServers,
            localAudioTrack = track,
            polite = !isCaller,
            generation = 0,
            onLocalIce = { candidate ->
                val sid = callSessionId ?: return@AdvancedVoicePeerSession
                realtime.emitDmCall(
                    "dm-call:ice",
                    JSONObject()
                        .put("callSessionId", sid)
                        .put("targetUserId", peerId)
                        .apply { dialogId?.let { put("dialogId", it) } }
                        .put("candidate", candidate?.let { runCatching { JSONObject(AdvancedVoicePeerSession.iceToJson(it)) }.getOrNull() } ?: JSONObject.NULL),
                    null,
                )
            },
            onConnectionState = { state ->
                if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                    // Only the CONNECTED state leads to a media report. Other connection states
                    // are ignored here.
                    scope.launch { onPeerConnected() }
                }
            },
            onRenegotiationNeeded = { },
            onRemoteAudio = { _ ->
                if (isCaller || remoteDescriptionSet) scope.launch { onMediaReady() }
            },
            onRemoteVideo = { remoteTrack, _ ->
                scope.launch { onRemoteVideoTrack(remoteTrack) }
            },
        )
        peer = p
        // The caller opens negotiation immediately. The callee answers an offer buffered before
        // media existed, or otherwise waits for dm-call:offer.
        if (isCaller) {
            sendOfferLocked()
        } else {
            pendingOffer?.let { answerLocked(p, it) }
            pendingOffer = null
        }
    }

    /**
     * This runs when capture ends from the controller's side. The check skips it if the user
     * already stopped sharing, so no second media-update or offer is sent.
     */
    private suspend fun onScreenCaptureEnded() {
        mutex.withLock {
            if (!_ui.value.screenSharing) return@withLock
            peer?.let { stopScreenLocked(it); announceVideoLocked(); sendOfferLocked() }
        }
    }

    /**
     * Both the connection-state and remote-audio paths end in reportMediaConnectedLocked, and
     * whichever runs first sends the report.
     */
    private suspend fun onPeerConnected() {
        mutex.withLock { reportMediaConnectedLocked() }
    }

    private suspend fun onMediaReady() {
        mutex.withLock { reportMediaConnectedLocked() }
    }

    /**
     * The track is always cached but shown only when the peer last announced video.
     */
    private suspend fun onRemoteVideoTrack(track: VideoTrack) {
        mutex.withLock {
            remoteVideoTrack = track
            if (remoteVideoExpected) {
                _ui.value = _ui.value.copy(remoteVideo = track)
            }
        }
    }

    /**
     * A failed request, a missing iceServers array or a null parse result all fall back to the
     * default servers.
     */
    private suspend fun loadIceServers(): List<PeerConnection.IceServer> {
        val servers = rest.get("webrtc/ice-servers").json?.optJSONArray("iceServers")
            ?.let { VoiceIceConfig.parseIceServers(it) }
        return servers ?: VoiceIceConfig.defaultIceServers()
    }

    /**
     * This is the base payload for offers and answers, and dialogId is added when known.
     */
    private fun signalPayload(sid: String, targetId: String): JSONObject =
        JSONObject()
            .put("callSessionId", sid)
            .put("targetUserId", targetId)
            .apply { dialogId?.let { put("dialogId", it) } }

    /**
     * The method returns without a send when there is no peer, no session, a closed peer, a
     * non-STABLE state with an offer pending, or a failed offer. A media change made
     * mid-negotiation is therefore not renegotiated by this call.
     */
    private suspend fun sendOfferLocked() {
        val p = peer ?: return
        val sid = callSessionId ?: return
        if (p.isClosed || p.signalingState() != PeerConnection.SignalingState.STABLE) return
        val offer = runCatching { p.createAndSetLocalOffer() }.getOrElse { return }
        realtime.emitDmCall(
            "dm-call:offer",
            signalPayload(sid, p.remoteUserId)
                .put("description", JSONObject().put("type", offer.type.canonicalForm()).put("sdp", offer.description)),
            null,
        )
    }

    /**
     * If applying the offer fails, no answer is sent and remoteDescriptionSet stays false. Queued
     * ICE is flushed right after the remote description is set, before the answer is emitted.
     */
    private suspend fun answerLocked(p: AdvancedVoicePeerSession, offer: SessionDescription) {
        val sid = callSessionId ?: return
        val answer = runCatching { p.applyRemoteOfferAndAnswer(offer) }.getOrElse { return }
        remoteDescriptionSet = true
        flushIceLocked()
        realtime.emitDmCall(
            "dm-call:answer",
            signalPayload(sid, p.remoteUserId)
                .put("description", JSONObject().put("type", answer.type.canonicalForm()).put("sdp", answer.description)),
            null,
        )
    }

    /**
     * The queue is copied and cleared before use. Each candidate is added under its own
     * runCatching, so one bad entry does not stop the rest.
     */
    private suspend fun flushIceLocked() {
        val queued = pendingIce.toList()
        pendingIce.clear()
        for (json in queued) runCatching { peer?.addRemoteIce(json) }
    }

    /**
     * mediaReported is set only after the session check passes, so a report attempted without a
     * session id can still be sent later.
     */
    private fun reportMediaConnectedLocked() {
        if (mediaReported) return
        val sid = callSessionId ?: return
        mediaReported = true
        realtime.emitDmCall("dm-call:media-state", JSONObject().put("callSessionId", sid).put("state", "connected"), null)
    }

    // ─── Звонок
    private fun startRinging() {
        // The default ringtone is played with notification-ringtone usage. Any failure is
        // swallowed, and a null ringtone leaves the field null.
        runCatching {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(appContext, uri)?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                play()
            }
        }
    }

    private fun stopRinging() {
        // The field is cleared even if stop throws, so the next startRinging starts from nothing.
        runCatching { ringtone?.stop() }
        ringtone = null
    }

    private fun resetLocked() {
        // Teardown order: the peer is detached and the UI video fields cleared first, then the
        // peer's video is cleared and it is closed. Camera and screen controllers are stopped on
        // Main in a new coroutine because this function does not suspend. The call phase is not
        // changed here, and callers set it afterwards.
        stopRinging()
        val p = peer
        peer = null
        remoteVideoTrack = null
        remoteVideoExpected = true
        _ui.value = _ui.value.copy(remoteVideo = null, localVideo = null, cameraOn = false, screenSharing = false)
        runCatching { p?.clearVideoTrack() }
        p?.close()
        val c = camera
        camera = null
        val s = screen
        screen = null
        if (c != null || s != null) {
            scope.launch {
                withContext(Dispatchers.Main) {
                    c?.stop()
                    s?.stop()
                }
            }
            // The capture service is stopped only when a camera or screen controller existed.
            VoiceScreenCaptureService.stop(appContext)
        }
        // The audio track is disabled before it is disposed, and the source is disposed after the
        // track.
        runCatching { audioTrack?.setEnabled(false) }
        runCatching { audioTrack?.dispose() }
        audioTrack = null
        runCatching { audioSource?.dispose() }
        audioSource = null
        audioRoute?.restore()
        audioRoute = null
        callSessionId = null
        dialogId = null
        mediaStarted = false
        mediaReported = false
        remoteDescriptionSet = false
        pendingIce.clear()
        pendingOffer = null
        // Cancelling the dismissal timer keeps an Ended screen from an earlier call from being
        // cleared after a new call's reset.
        endedJob?.cancel()
    }

    private fun finishLocked(endMessage: String?) {
        // Phase and name are read before the reset. Finishing from Idle only tears down and stops
        // the service without showing an Ended screen.
        val wasActive = _ui.value.phase != DmCallPhase.Idle
        val peerName = _ui.value.peerName
        resetLocked()
        VoiceCallService.stop(appContext)
        if (!wasActive) return
        _ui.value = DmCallUi(
            phase = DmCallPhase.Ended,
            peerName = peerName,
            message = endMessage ?: "Звонок завершён",
        )
        // The Ended state stays visible for ENDED_VISIBLE_MS (2,000 ms), then dismissEnded returns
        // the UI to idle if nothing else happened.
        endedJob = scope.launch { delay(ENDED_VISIBLE_MS); dismissEnded() }
    }

    fun shutdown() {
        // hangUp only launches its work, while event collection is cancelled at once, so events
        // arriving after this call are not handled.
        hangUp()
        eventsJob.cancel()
    }

    /**
     * Unlike the ack callback in start, this overwrites callSessionId unconditionally. dialogId is
     * read from data.dialogId first, then from the top level. A failure ends the call with the
     * ack's message, its error, or a fixed fallback text.
     */
    internal suspend fun startAck(ack: JSONObject?) {
        mutex.withLock {
            if (ack?.optBoolean("ok") == true) {
                callSessionId = ack.str("callSessionId")
                dialogId = ack.optJSONObject("data")?.str("dialogId") ?: ack.str("dialogId")
            } else {
                finishLocked(ack?.str("message") ?: ack?.str("error") ?: "Не удалось начать звонок")
            }
        }
    }

    /**
     * This stops any active screen share, then announces the media state and offers, as
     * stopScreenShare does, but suspends in the caller's coroutine.
     */
    internal suspend fun startScreenShare() {
        mutex.withLock {
            peer?.let { stopScreenLocked(it) }
            announceVideoLocked()
            sendOfferLocked()
        }
    }

    /**
     * This is called on Main from startScreenShare and uses the profile as read at that moment.
     */
    internal suspend fun screenShareTrack(controller: VoiceScreenShareController, projection: Intent) =
        controller.start(projection, screenProfile)

    /**
     * Each event is handled inside emit under the manager's lock, so the upstream flow waits until
     * the handler finishes before delivering the next event.
     */
    internal class DmCallManagerEventCollector(
        private val scope: CoroutineScope,
        private val manager: DmCallManager,
    ) : FlowCollector<Pair<String, JSONObject>> {

        // Failures while handling an event are swallowed so the collection keeps running.
        override suspend fun emit(value: Pair<String, JSONObject>) {
            runCatching {
                manager.mutex.withLock { manager.onEvent(value.first, value.second) }
            }
        }
    }

    private companion object {
        /**
         * With ACCEPT_POLL_MS at 200, this wait allows at most 40 polls.
         */
        const val ACCEPT_CONNECT_WAIT_MS = 8_000L
        const val ACCEPT_POLL_MS = 200L
        const val ENDED_VISIBLE_MS = 2_000L
        const val SCREEN_SERVICE_START_TIMEOUT_MS = 3_000L
        const val TRACK_RELEASE_DELAY_MS = 150L

        /**
         * This ends the call under the lock, using the ack's message or a fixed fallback text when
         * the ack is null or has no message.
         */
        internal suspend fun finishAcceptedCall(manager: DmCallManager, ack: JSONObject?) {
            manager.mutex.withLock {
                manager.finishLocked(ack?.let { it.str("message") } ?: "Звонок уже завершён")
            }
        }

        internal suspend fun reportMediaConnected(manager: DmCallManager) {
            manager.mutex.withLock { manager.reportMediaConnectedLocked() }
        }

        /**
         * A null track clears the cached track. The UI shows the new value only while the peer is
         * expected to send video.
         */
        internal suspend fun setRemoteVideoTrack(manager: DmCallManager, track: VideoTrack?) {
            manager.mutex.withLock {
                manager.remoteVideoTrack = track
                if (manager.remoteVideoExpected) manager._ui.value = manager._ui.value.copy(remoteVideo = track)
            }
        }

        /**
         * This takes the lock for sendOfferLocked, which still skips when the peer is missing,
         * closed or not STABLE.
         */
        internal suspend fun sendOfferWithMutex(manager: DmCallManager) {
            manager.mutex.withLock { manager.sendOfferLocked() }
        }
    }
}
