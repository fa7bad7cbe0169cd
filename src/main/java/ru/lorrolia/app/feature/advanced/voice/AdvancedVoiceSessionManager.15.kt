package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import android.util.Log
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack
import ru.lorrolia.app.core.debug.LorroliaCrashRecorder
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.VoiceMediaStateEvent
import ru.lorrolia.app.data.realtime.VoiceSignalEvent
import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Routes local camera and screen tracks to peers, refreshes the participant video UI,
// handles incoming media state, runs the delayed screen-share stop, and dispatches voice signals.
class AdvancedVoiceSessionManager(
    private val appContext: Context,
    private val realtime: LorroliaRealtimeClient,
    private val meUserId: String,
) {
    companion object {
        private const val TAG = "LORROLIA_MEDIA_STATE"

        /** Минимальный интервал после локального переключения камеры, прежде чем принять её выключение извне. */
        private const val LOCAL_MEDIA_STATE_GRACE_MS = 3_000L
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the other launched tasks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mutex = Mutex()
    private val peers = VoicePeerMap<AdvancedVoicePeerSession>()
    private var cameraController: VoiceCameraController? = null
    private var screenShareController: VoiceScreenShareController? = null
    private val _ui = MutableStateFlow(AdvancedVoiceSessionUi())
    private val remoteMediaStates = mutableMapOf<String, RemoteMediaState>()
    private val remoteVideoRegistry = VoiceRemoteVideoRegistry()
    private var localAudioTrack: AudioTrack? = null
    private var localWebcamOn = false
    private var localScreenSharing = false
    /**
     * Volatile because onMediaState reads this flag without holding the mutex.
     */
    @Volatile private var webcamToggleInFlight = false
    private var lastLocalCameraChangeAtMs = 0L

    private fun attachActiveVideoToPeerLocked(session: AdvancedVoicePeerSession) {
        try {
            val cameraTrack = if (localWebcamOn) cameraController?.videoTrack else null
            val screenTrack = if (localScreenSharing) screenShareController?.videoTrack else null
            if (cameraTrack != null) session.ensureVideoTrack(cameraTrack) else session.clearVideoTrack()
            if (screenTrack != null) session.ensureVideoTrack(screenTrack, isScreen = true) else session.clearVideoTrack(isScreen = true)
            // Both slots are set or cleared before this return, so a peer with no active video
            // still loses stale tracks. The audio check and the log run only when some video track
            // exists.
            val videoTrack = cameraTrack ?: screenTrack ?: return
            localAudioTrack?.let { session.ensureLocalAudioIntact(it, micMuted()) }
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

    private fun emitLocalMediaStateLocked(identity: VoiceSessionIdentity) {
        val anyPeer = peers.values().firstOrNull { !it.isClosed }
        // Mids come from the first open peer. They are null when the matching source is off or no
        // open peer exists.
        val webcamMid = if (localWebcamOn && anyPeer != null) anyPeer.getLocalVideoMid() else null
        val screenMid = if (localScreenSharing && anyPeer != null) anyPeer.getLocalVideoMid(isScreen = true) else null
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
                // Only the two denial codes trigger a follow-up, run in a new coroutine on scope.
                // Any other rejection is ignored.
                when (result.code) {
                    "VOICE_SCREEN_DENIED" -> {
                        scope.launch {
                            emitLocalMediaStateScreenDenied(identity, result)
                        }
                    }
                    "VOICE_CAMERA_DENIED" ->
                        scope.launch {
                            emitLocalMediaStateCameraDenied(result)
                        }
                    else -> Unit
                }
            }
        }
    }

    private suspend fun onMediaState(event: VoiceMediaStateEvent) {
        val userId = VoiceNegotiation.normalizeId(event.userId)
        if (userId == VoiceNegotiation.normalizeId(meUserId)) {
            // This is the server echoing our own state. The camera is turned off only if the
            // server says off while we think on, no local toggle is in flight, and at least 3000
            // ms have passed since the last local change. For example, a change at 10_000 and an
            // echo at 12_000 gives a 2000 ms gap, so the echo is ignored.
            if (event.webcamOn == false && localWebcamOn && !webcamToggleInFlight &&
                System.currentTimeMillis() - lastLocalCameraChangeAtMs >= LOCAL_MEDIA_STATE_GRACE_MS
            ) {
                failSafeDisableWebcam(
                    "moderator",
                    "Модератор выключил вашу камеру",
                )
            }
            // Events about our own user are never stored in remoteMediaStates.
            return
        }
        mutex.withLock {
            // The event is merged onto the previous state, or onto a default state for a new user.
            val previous = remoteMediaStates[userId] ?: RemoteMediaState()
            remoteMediaStates[userId] = VoiceVideoClassification.mergeMediaState(previous, event)
            refreshParticipantsVideoUiLocked()
        }
    }

    private fun resolveWebcamTrack(userId: String, isLocalSession: Boolean): VideoTrack? {
        if (isLocalSession) return if (localWebcamOn) cameraController?.videoTrack else null
        // A remote user with no recorded state counts as webcam on, so its video shows before any
        // media-state event arrives.
        val media = remoteMediaStates[userId] ?: RemoteMediaState(webcamOn = true)
        if (!media.webcamOn) return null
        return remoteVideoRegistry.resolve(userId, media).first
    }

    private fun resolveScreenTrack(userId: String, isLocalSession: Boolean): VideoTrack? {
        if (isLocalSession) return if (localScreenSharing) screenShareController?.videoTrack else null
        // Unlike the webcam, screen video requires a recorded state that says sharing.
        val media = remoteMediaStates[userId] ?: return null
        if (!media.screenSharing) return null
        return remoteVideoRegistry.resolve(userId, media).second
    }

    private fun refreshParticipantsVideoUiLocked() {
        val current = _ui.value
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
        _ui.value = current.copy(
            participants = updatedParticipants,
            webcamOn = localWebcamOn,
            screenSharing = localScreenSharing,
            screenShareUserId = screen.first,
            screenShareDisplayName = screen.second,
            screenShareTrack = screen.third,
        )
    }

    /**
     * Only the screen-stage fields change here. Participant flags and tracks are left as they are.
     */
    private fun updateScreenStageFromParticipants(participants: List<AdvancedVoiceUiParticipant>) {
        val current = _ui.value
        val screen = screenStageFromParticipants(participants)
        _ui.value = current.copy(
            screenShareUserId = screen.first,
            screenShareDisplayName = screen.second,
            screenShareTrack = screen.third,
        )
    }

    private fun screenStageFromParticipants(
        participants: List<AdvancedVoiceUiParticipant>,
    ): Triple<String?, String?, VideoTrack?> {
        // The first participant in list order that is sharing and has a track wins. With none, all
        // three stage values are null.
        val sharing = participants.firstOrNull { it.screenSharing && it.screenVideoTrack != null }
        return Triple(sharing?.userId, sharing?.displayName, sharing?.screenVideoTrack)
    }

    private fun stopScreenShareLocked() {
        localScreenSharing = false
        peers.values().forEach { if (!it.isClosed) it.clearVideoTrack(isScreen = true) }
        refreshParticipantsVideoUiLocked()
        VoiceScreenCaptureService.stop(appContext)
        VoiceTopicDiag.log("VOICE_SCREEN", "screen off")
        scope.launch {
            // The controller is stopped 150 ms later, and only if sharing is still off under the
            // mutex. A share restarted within that window keeps its controller running.
            delay(150)
            mutex.withLock {
                if (!localScreenSharing) screenShareController?.stop()
            }
        }
    }

    private suspend fun onSignal(event: VoiceSignalEvent) = when (event.kind) {
        VoiceSignalEvent.Kind.Offer -> handleOffer(event)
        VoiceSignalEvent.Kind.Answer -> handleAnswer(event)
        VoiceSignalEvent.Kind.Ice -> handleIce(event)
        VoiceSignalEvent.Kind.RenegotiateRequest -> handleRenegotiateRequest(event)
    }

}
