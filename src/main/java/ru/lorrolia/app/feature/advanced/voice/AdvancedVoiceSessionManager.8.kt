package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.lorrolia.app.core.debug.VoiceTopicDiag

class AdvancedVoiceSessionManager(
    context: Context,
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the other launched work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mutex = Mutex()
    private val sessionEpoch = AtomicLong()

    private val _ui = MutableStateFlow(AdvancedVoiceSessionUi())
    val ui: StateFlow<AdvancedVoiceSessionUi> = _ui.asStateFlow()
    private val joinAttemptId = AtomicLong()

    private var screenShareController: VoiceScreenShareController? = null
    private var localScreenSharing = false

    @Volatile
    private var activeJoinAttemptId = 0L
    private var identity: VoiceSessionIdentity? = null
    private var joinedServer = false

    @Volatile
    private var sessionReplacedTerminal = false

    @Volatile
    private var suppressAutoReconnect = false

    private suspend fun startScreenShare(id: VoiceSessionIdentity, data: Intent) {
        try {
            VoiceScreenCaptureService.start(appContext)
            // Wait for the capture service to come up before grabbing the projection.
            val ready = withTimeoutOrNull(3_000) { startScreenShareReady() }
            // withTimeoutOrNull gives null only when the 3,000 ms wait runs out.
            if (ready == null) {
                failScreenShareStart("service_timeout")
                return
            }
            mutex.withLock {
                // The wait above runs without the lock, so the session may have ended or switched
                // while it ran; a share started for an old identity only stops the capture
                // service.
                if (identity != id) {
                    VoiceScreenCaptureService.stop(appContext)
                    return@withLock
                }
                val factory = VoicePeerConnectionFactoryHolder.get(appContext)
                val controller = screenShareController
                    ?: VoiceScreenShareController(appContext, factory) {
                        scope.launch { screenShareRequested() }
                    }.also { screenShareController = it }
                val track =
                    withContext(Dispatchers.Main) {
                        captureScreenTrack(controller, data)
                    }
                if (track != null) {
                    localScreenSharing = true
                    VoiceTopicDiag.log("VOICE_SCREEN", "screen on trackId=${track.id()}")
                    attachActiveVideoToAllPeersLocked()
                    renegotiateAllPeersLocked()
                    emitLocalMediaStateLocked(id)
                    refreshParticipantsVideoUiLocked()
                } else {
                    failScreenShareStart("capture_failed")
                }
            }
        } catch (t: Throwable) {
            // Any failure, including the service start, goes through the same cleanup and notice.
            failScreenShareStart(t.message ?: "unknown")
        }
    }

    private fun failScreenShareStart(reason: String) {
        VoiceTopicDiag.log("VOICE_SCREEN", "screen start fail=$reason")
        VoiceScreenCaptureService.stop(appContext)
        showNotice("Не удалось начать демонстрацию экрана")
    }

    fun confirmHandoff() {
        val id = identity ?: return
        // Confirming only acts while the UI is waiting for a handoff decision; any other state
        // makes this a no-op.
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
                // A new epoch separates everything after the handoff from work tied to the
                // previous session.
                sessionEpoch.incrementAndGet()
                setVoiceUiState(
                    AdvancedVoiceConnectionUi.Connecting,
                    "handoff_confirm",
                ) { it.copy(statusText = "Подключение…", errorText = null, reconnecting = false) }
            }
            VoiceTopicDiag.log(
                "ADV_VOICE_HANDOFF_JOIN_START",
                "oldAttemptId=$oldAttempt",
            )
            // Called after the lock is released, with replaceExisting set so the new join takes
            // over the existing session.
            startSession(id, replaceExisting = true)
        }
    }

    fun cancelHandoff(then: (() -> Unit)? = null) {
        val id = identity
        VoiceTopicDiag.log(
            "ADV_VOICE_HANDOFF_CANCEL",
            "attemptId=$activeJoinAttemptId chatId=${id?.chatId} topicId=${id?.topicId}",
        )
        scope.launch {
            mutex.withLock {
                cancelConnectTimeoutLocked("handoff_cancel")
                // Bumping the counter leaves activeJoinAttemptId different from any attempt id
                // captured earlier.
                joinAttemptId.incrementAndGet()
                activeJoinAttemptId = joinAttemptId.get()
                teardownLocked("handoff_cancel", emitLeave = false)
                identity = null
                joinedServer = false
                _ui.value = AdvancedVoiceSessionUi(connection = AdvancedVoiceConnectionUi.Idle)
            }
            // The callback runs on Main only after teardown and the Idle reset have finished.
            withContext(Dispatchers.Main) {
                then?.invoke()
            }
        }
    }

    companion object
}
