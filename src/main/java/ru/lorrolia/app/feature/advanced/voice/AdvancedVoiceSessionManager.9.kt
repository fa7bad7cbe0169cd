package ru.lorrolia.app.feature.advanced.voice

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.AudioTrack
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.RealtimeConnectionState

internal class AdvancedVoiceSessionManager(
    private val realtime: LorroliaRealtimeClient,
) {
    private var identity: VoiceSessionIdentity? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()
    private val peers = VoicePeerMap<AdvancedVoicePeerSession>()
    private val sessionEpoch = AtomicLong(0L)
    private val joinAttemptId = AtomicLong(0L)
    private val _ui = MutableStateFlow(AdvancedVoiceSessionUi())

    @Volatile
    private var activeJoinAttemptId = 0L

    @Volatile
    private var lastRemoteOtherUserIds: List<String> = emptyList()

    private var cameraController: VoiceCameraController? = null
    private var localAudioTrack: AudioTrack? = null
    private var localAudioReady = false

    /** Отправлять ли leave на сервер при teardown. */
    private var joinedServer = false

    /** Закрывает сессию под mutex, затем вызывает then на главном потоке. */
    fun leave(reason: String, then: (() -> Unit)?) {
        scope.launch {
            mutex.withLock {
                VoiceLifecycleDiag.log(
                    event = "VOICE_UI_EXIT",
                    reason = reason,
                    topicId = identity?.topicId,
                    cameraState = cameraController?.state?.name,
                    connectionState = _ui.value.connection.name,
                    wsConnected = realtime.connectionState.value == RealtimeConnectionState.Connected,
                    peersCount = peers.size,
                )
                _ui.value = _ui.value.copy(
                    connection = AdvancedVoiceConnectionUi.Leaving,
                    statusTitle = "Отключение…",
                )
                // Leave is sent to the server only if the join reached it.
                teardownLocked(reason, emitLeave = joinedServer)
                // Cleared after teardown so the next session starts without identity or server
                // state.
                identity = null
                joinedServer = false
                _ui.value = AdvancedVoiceSessionUi(connection = AdvancedVoiceConnectionUi.Idle)
            }
            // then runs after the mutex is released, on the main thread.
            withContext(Dispatchers.Main) {
                then?.invoke()
            }
        }
    }

    fun dispose() {
        // The scope is cancelled only after leave has finished; later launches on it do nothing.
        leave("dispose") { scope.coroutineContext[Job]?.cancel() }
    }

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
            // If the server join already happened, the connected gate is re-evaluated now that
            // local audio is ready, using the last known remote users.
            if (joinedServer && attemptId == activeJoinAttemptId) {
                applyConnectedGate(
                    remoteUserIds = lastRemoteOtherUserIds,
                    reason = "local_audio_ready",
                    attemptId = attemptId,
                )
            }
            // ensureLocalAudio suspends, so a newer attempt, a changed identity or a new epoch may
            // have taken over; the stale attempt must stop before binding collectors or joining.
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
            // joinServer suspends too, so the same staleness check is repeated before acting on
            // its result.
            if (
                attemptId != activeJoinAttemptId ||
                epoch != sessionEpoch.get() ||
                identity != id
            ) return

            // On HandoffRequired the timeout is cancelled and local media released under the
            // mutex; the activity loop is not started.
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
                // Not yet Connected after the join: the timeout covers a connection that never
                // arrives.
                scheduleConnectTimeout(id, epoch, attemptId)
            }

            startActivityLoop(id, epoch)
        } catch (e: Throwable) {
            // Failures from an attempt that is no longer the active one, or from an older epoch,
            // are dropped so they cannot overwrite the UI of a newer session.
            if (epoch != sessionEpoch.get() || attemptId != activeJoinAttemptId) return
            VoiceTopicDiag.log("ADV_VOICE_JOIN_ACK", "error=${e.message}")
            setVoiceUiState(
                AdvancedVoiceConnectionUi.Error,
                source = "start_session_error",
            ) {
                it.copy(statusTitle = "Ошибка", statusText = e.message ?: "Не удалось подключиться")
            }
        }
    }
}
