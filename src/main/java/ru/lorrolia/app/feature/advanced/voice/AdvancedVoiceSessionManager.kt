package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.groupchat.VoiceRoomRepository
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.VoiceSignalEvent

class AdvancedVoiceSessionManager(
    context: Context,
    internal val realtime: LorroliaRealtimeClient,
    internal val meUserId: String,
    private val roomRepository: VoiceRoomRepository? = null,
    private val notificationTitle: String = "",
    private val isPremium: Boolean = false,
) {
    /**
     * The application context is kept so the manager does not hold on to an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the session's
     * work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val mutex = Mutex()
    private val iceQueue = VoiceIceCandidateQueue()
    internal val peers = VoicePeerMap<AdvancedVoicePeerSession>()
    private val pendingOffers = mutableListOf<VoiceSignalEvent>()

    private var factoryReady = false
    internal val sessionEpoch = AtomicLong(0L)
    private val peerGeneration = AtomicInteger(0)

    internal var identity: VoiceSessionIdentity? = null

    internal val _ui = MutableStateFlow(AdvancedVoiceSessionUi())
    val ui: StateFlow<AdvancedVoiceSessionUi> = _ui.asStateFlow()

    internal var joinedServer = false
    private var localMuted = false
    private var localSpeaking = false
    private var localDeafened = false
    internal var mutedBeforeDeafen = false
    private var localWebcamOn = false
    internal var localScreenSharing = false
    private var speakerOn = true
    private var audioRoute: VoiceAudioRouteHelper? = null
    private var pttMode = false
    private var pttHeld = false
    private var localAudioReady = false
    private var collectorsJob: Job? = null
    private val peerVolumes = mutableMapOf<String, Int>()
    private val remoteMediaStates = mutableMapOf<String, RemoteMediaState>()
    internal val remoteVideoRegistry = VoiceRemoteVideoRegistry()
    private val pendingRenegotiations = mutableSetOf<String>()
    private val peerDisconnectGraceJobs = mutableMapOf<String, Job>()
    private val joinAttemptId = AtomicLong(0L)
    @Volatile
    internal var activeJoinAttemptId: Long = 0L

    @Volatile
    private var lastRemoteOtherUserIds: List<String> = emptyList()

    private var localClientId: String? = null
    private var localAudioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var levelListener: VoiceCaptureLevelBus.Listener? = null
    private val speakingDetector = VoiceSpeakingDetector { speaking ->
        scope.launch { onLocalSpeakingChanged(speaking) }
    }
    private val roomSounds by lazy { VoiceRoomSounds(appContext) }
    private var cameraController: VoiceCameraController? = null
    private var screenShareController: VoiceScreenShareController? = null

    @Volatile
    internal var sessionReplacedTerminal = false

    @Volatile
    internal var suppressAutoReconnect = false

    @Volatile
    private var iceServers: List<PeerConnection.IceServer> = VoiceIceConfig.defaultIceServers()
    private var connectTimeoutJob: Job? = null
    private var activityJob: Job? = null
    private var lastLevelLogAtMs: Long = 0L
    private var lastMediaHealthAtMs: Long = 0L
    private var lastLocalMicChangeAtMs: Long = 0L
    private var lastLocalCameraChangeAtMs: Long = 0L
    private var reportedWatch: String? = null
    private var soundRoster: Map<String, SoundState>? = null
    @Volatile
    private var webcamToggleInFlight = false

    internal val screenProfile: VoiceScreenProfile
        get() = VoiceScreenProfile.forChoice(VoiceAudioPrefs(appContext).screenQuality, isPremium)

    private fun setVoiceUiState(
        newState: AdvancedVoiceConnectionUi,
        source: String,
        mutate: (AdvancedVoiceSessionUi) -> AdvancedVoiceSessionUi = { it },
    ) {
        val from = _ui.value.connection
        // mutate is applied first and connection is then forced to newState, so a mutate lambda
        // can never change the connection value.
        var next = mutate(_ui.value)
        if (next.connection != newState) {
            next = next.copy(connection = newState)
        }
        _ui.value = next
        VoiceTopicDiag.log(
            "ADV_VOICE_UI_STATE",
            "from=$from to=${next.connection} source=$source attemptId=$activeJoinAttemptId",
        )
        VoiceTopicDiag.log(
            "ADV_VOICE_TRACE_09_UI_STATE_WRITE",
            "attemptId=$activeJoinAttemptId from=$from to=${next.connection} source=$source",
        )
        // The connected trace fires only on the transition into Connected, not on repeated writes
        // while already connected.
        if (next.connection == AdvancedVoiceConnectionUi.Connected &&
            from != AdvancedVoiceConnectionUi.Connected
        ) {
            VoiceTopicDiag.log(
                "ADV_VOICE_TRACE_10_CONNECTED",
                "attemptId=$activeJoinAttemptId source=$source",
            )
        }
    }

    private fun anyPeerMediaReady(): Boolean =
        peers.values().any { p ->
            !p.isClosed() &&
                VoiceConnectedGate.isPeerMediaReady(
                    p.pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED,
                    p.hasRemoteAudioTrack,
                    p.pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED ||
                        p.pc.iceConnectionState() == PeerConnection.IceConnectionState.COMPLETED,
                    p.lastInboundAudioBytes,
                )
        }

    internal fun onLocalSpeakingChanged(speaking: Boolean) {
        // An unchanged value still re-patches the UI row but emits and logs nothing.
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
        // Emits only once an identity exists and the server join has completed.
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

    fun open(chatId: String, topicId: String) {
        val nextIdentity = VoiceSessionIdentity.of(chatId, topicId)
        // Invalid ids set Error directly and start no session. This path skips the mutex and
        // setVoiceUiState, so no state-change log is written.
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
        // The switch runs on the scope, so open returns at once, and each step is serialized
        // behind the mutex against other callers.
        scope.launch {
            mutex.withLock {
                // Leave is sent only when the previous session actually joined the server.
                // Teardown runs before the identity changes, so it acts on the old chat and topic.
                teardownLocked("switch", emitLeave = joinedServer)
                identity = nextIdentity
                // A new epoch on every open, so a value captured under the previous session no
                // longer matches.
                sessionEpoch.incrementAndGet()
                joinedServer = false
                localMuted = false
                localAudioReady = false
                // ICE servers, remote roster and terminal or reconnect flags go back to their
                // defaults, so nothing from the previous topic carries into this join.
                iceServers = VoiceIceConfig.defaultIceServers()
                lastRemoteOtherUserIds = emptyList()
                sessionReplacedTerminal = false
                suppressAutoReconnect = false
                setVoiceUiState(AdvancedVoiceConnectionUi.Connecting, "open") {
                    // The lambda ignores the previous UI and builds a fresh one, which drops the
                    // old topic's participants and errors.
                    AdvancedVoiceSessionUi(
                        connection = AdvancedVoiceConnectionUi.Connecting,
                        statusText = "Подключение…",
                        chatId = nextIdentity.chatId,
                        topicId = nextIdentity.topicId,
                    )
                }
            }
            // Called after withLock returns. Mutex is not reentrant, so this must not run while
            // the lock is still held here.
            startSession(nextIdentity, replaceExisting = false)
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 12_000L
        private const val LOCAL_OFFER_STALE_MS = 2_500L
        private const val LOCAL_CHANGE_GUARD_MS = 3_000L
        private const val ACTIVITY_INTERVAL_MS = 60_000L
        private const val MAX_ROOM_EVENTS = 40
        private const val SCREEN_SERVICE_START_TIMEOUT_MS = 3_000L
        private const val SCREEN_DISPOSE_DELAY_MS = 150L
    }
}
