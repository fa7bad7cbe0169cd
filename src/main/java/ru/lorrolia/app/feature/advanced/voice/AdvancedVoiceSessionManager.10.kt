package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.VoiceJoinAckResult

/**
 * Holds the local microphone track, audio routing and the server join handshake for one voice
 * session. Join results are accepted only while epoch, identity and attempt id still match.
 */
class AdvancedVoiceSessionManager private constructor(context: Context) {
    private val appContext = context.applicationContext
    private var factoryReady = false
    private lateinit var realtime: LorroliaRealtimeClient
    private lateinit var scope: CoroutineScope
    private lateinit var speakingDetector: VoiceSpeakingDetector

    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var localAudioReady = false
    private var localClientId: String? = null
    private lateinit var sessionEpoch: AtomicLong
    private lateinit var joinAttemptId: AtomicLong
    @Volatile
    private var activeJoinAttemptId: Long = 0L
    private var audioRoute: VoiceAudioRouteHelper? = null
    private var speakerOn = false
    private var joinedServer = false
    private lateinit var notificationTitle: String
    private lateinit var _ui: MutableStateFlow<AdvancedVoiceSessionUi>
    private var localMuted = false
    @Volatile
    private var suppressAutoReconnect = false
    private var identity: VoiceSessionIdentity? = null
    @Volatile
    private var lastRemoteOtherUserIds: List<String> = emptyList()

    private var levelListener: VoiceCaptureLevelBus.Listener? = null

    private var lastLevelLogAtMs = 0L

    @Volatile
    private var iceServers: List<PeerConnection.IceServer>? = null

    /**
     * Runs on the main dispatcher, so WebRTC objects, routing and listener changes happen on one
     * thread.
     */
    private suspend fun ensureLocalAudio() = withContext(Dispatchers.Main) {
        // Idempotent: both the flag and the track must be present to skip. A reset flag with a
        // leftover track still rebuilds.
        if (localAudioReady && localAudioTrack != null) return@withContext
        val factory = VoicePeerConnectionFactoryHolder.get(appContext)
        factoryReady = true
        val constraints = VoiceAudioPrefs(appContext).constraints()
        val source = factory.createAudioSource(constraints)
        val track = factory.createAudioTrack("lorrolia_voice_mic", source)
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

        val listener = VoiceCaptureLevelBus.Listener { level ->
            // Feed capture levels to the speaking detector; log them at most every 1.5 s.
            speakingDetector.onLevel(rms = level.rms, peak = level.peak)
            val now = System.currentTimeMillis()
            // lastLevelLogAtMs starts at 0, so the first level is always logged. After that, for
            // example, levels at 1000 ms and 2400 ms after a log are skipped, and 2500 ms logs.
            if (now - lastLevelLogAtMs >= 1500L) {
                lastLevelLogAtMs = now
                VoiceTopicDiag.log(
                    "ADV_VOICE_LOCAL_LEVEL",
                    "rms=${"%.4f".format(level.rms)} peak=${"%.4f".format(level.peak)} " +
                        "threshold=${"%.4f".format(speakingDetector.currentSpeakOnThreshold())} " +
                        "floor=${"%.4f".format(speakingDetector.noiseFloor())} " +
                        "muted=$localMuted speaking=${speakingDetector.isSpeaking} " +
                        "cb=${VoiceCaptureLevelBus.callbackInvocationCount()} " +
                        "listeners=${VoiceCaptureLevelBus.listenerCount()}",
                )
            }
        }
        // Detach any earlier listener first, so the detector is never fed twice per capture
        // callback.
        levelListener?.let { VoiceCaptureLevelBus.removeListener(it) }
        levelListener = listener
        VoiceCaptureLevelBus.addListener(listener)
        VoiceTopicDiag.log(
            "ADV_VOICE_AUDIO_SAMPLE_CALLBACK",
            "listenerAttached=true listeners=${VoiceCaptureLevelBus.listenerCount()} " +
                "cbSoFar=${VoiceCaptureLevelBus.callbackInvocationCount()}",
        )

        // Last step, so the track, route and service already exist when queued offers are flushed.
        flushPendingOffers()
    }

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
        // The await may outlive the attempt. A stop, identity change or newer attempt during it
        // drops the ack without touching any state.
        if (epoch != sessionEpoch.get() || identity != id || attemptId != activeJoinAttemptId) return

        when (ack) {
            is VoiceJoinAckResult.Ok -> {
                joinedServer = true
                localClientId = ack.clientId
                localMuted = ack.myMuted
                // localMuted is already updated here, so micMuted() reflects the server's mute
                // value before the track is enabled.
                speakingDetector.setMuted(micMuted())
                localAudioTrack?.setEnabled(!micMuted())
                scope.launch { refreshRoomInfo(id) }

                // ICE servers change only when the JSON is present and parses. Otherwise the
                // previous list, possibly null, stays and is logged as fallback.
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
                _ui.value = _ui.value.copy(muted = ack.myMuted, reconnectHint = null, handoffRequired = false)
                // Remote ids are cleared so the gate starts from the local participant alone,
                // matching the "· 1" count.
                lastRemoteOtherUserIds = emptyList()
                applyConnectedGate(
                    remoteIds = emptyList(),
                    statusText = "В канале · 1",
                    attemptId = attemptId,
                    reason = if (replaceExisting) "handoff_ack" else "join_ack",
                )
                logLocalUiParticipantState()
            }
            is VoiceJoinAckResult.Rejected -> {
                VoiceTopicDiag.log(
                    "ADV_VOICE_TRACE_05_JOIN_ACK",
                    "attemptId=$attemptId ok=false code=${ack.code}",
                )
                if (VoiceConnectedGate.isHandoffConflictCode(ack.code)) {
                    cancelConnectTimeout("conflict_ack")
                    // Invalidate this attempt so a late join result is ignored.
                    joinAttemptId.incrementAndGet()
                    // The active id now differs from attemptId, so this attempt's late results
                    // fail the stale check above.
                    activeJoinAttemptId = joinAttemptId.get()
                    VoiceTopicDiag.log(
                        "ADV_VOICE_HANDOFF_REQUIRED",
                        "attemptId=$attemptId chatId=${id.chatId} topicId=${id.topicId}",
                    )
                    VoiceTopicDiag.log(
                        "ADV_VOICE_JOIN_CONFLICT",
                        "attemptId=$attemptId invalidatedActiveAttemptId=$activeJoinAttemptId",
                    )
                    // Set before the HandoffRequired state is published and stays set, so nothing
                    // rejoins automatically after a conflict.
                    suppressAutoReconnect = true
                    setVoiceUiState(AdvancedVoiceConnectionUi.HandoffRequired, "conflict_ack") {
                        it.copy(
                            statusText = "Уже на другом устройстве",
                            reconnectHint = null,
                            handoffRequired = true,
                        )
                    }
                    return
                }
                // Only VOICE_ROOM_FULL gets fixed text. Every other code shows the server's error
                // string as given.
                val uiError = when (ack.code) {
                    "VOICE_ROOM_FULL" -> "Комната заполнена. Попробуйте зайти позже."
                    else -> ack.error
                }
                setVoiceUiState(AdvancedVoiceConnectionUi.Error, "join_rejected") {
                    it.copy(statusText = uiError, reconnectHint = null)
                }
            }
            VoiceJoinAckResult.Timeout -> {
                VoiceTopicDiag.log(
                    "ADV_VOICE_TRACE_05_JOIN_ACK",
                    "attemptId=$attemptId ok=false code=TIMEOUT",
                )
                setVoiceUiState(AdvancedVoiceConnectionUi.Error, "join_ack_timeout") {
                    it.copy(statusText = "Сервер не ответил на вход в канал")
                }
            }
            VoiceJoinAckResult.Disconnected -> {
                VoiceTopicDiag.log(
                    "ADV_VOICE_TRACE_05_JOIN_ACK",
                    "attemptId=$attemptId ok=false code=DISCONNECTED",
                )
                // A dropped connection is shown as Reconnecting, unlike timeout and rejection,
                // which end in Error.
                setVoiceUiState(AdvancedVoiceConnectionUi.Reconnecting, "join_disconnected") {
                    it.copy(statusText = "Связь с сервером потеряна, пробуем ещё раз…")
                }
            }
        }
    }

    companion object
}
