/*
 * Turns the local webcam on and off for a voice session and keeps the peer connections and the UI
 * state in step with the camera. Turning the camera on starts the capture controller on the
 * caller's thread and updates the UI at once. A coroutine then takes the mutex to attach video to
 * every open peer, recheck audio, renegotiate and announce the media state. Turning it off runs
 * entirely in a coroutine in stages: detach video senders under the lock, run a main-thread stop
 * step, wait 48 ms, then stop the capturer and renegotiate. The volatile in-flight flag rejects a
 * toggle that arrives while a previous one is still pending.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.webrtc.AudioTrack
import ru.lorrolia.app.core.debug.LorroliaCrashRecorder
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.RealtimeConnectionState

/**
 * Holds the session's peers, local tracks and camera controller. The mutex guards the peer map so
 * that the launched coroutines renegotiate one at a time.
 */
class AdvancedVoiceSessionManager(
    private val context: Context,
    private val realtime: LorroliaRealtimeClient,
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps a failed launched coroutine from cancelling the others; the work runs on
     * Dispatchers.Default rather than on the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Shared by the attach coroutine and both stages of the stop coroutine, so the peer iteration
     * and renegotiation in each of them never overlap.
     */
    private val mutex = Mutex()
    private val peers = VoicePeerMap<AdvancedVoicePeerSession>()

    /**
     * Each UI update replaces the whole snapshot with a copy of the current value, changing only
     * the webcam fields.
     */
    private val _ui = MutableStateFlow(AdvancedVoiceSessionUi())

    /**
     * Null until a session identity is set; toggleWebcam returns false without any effect while it
     * is null.
     */
    private var identity: VoiceSessionIdentity? = null
    private var localAudioTrack: AudioTrack? = null
    private var cameraController: VoiceCameraController? = null
    /**
     * Set to true only after the controller reports a successful start; the off path clears it
     * inside the first locked stage.
     */
    private var localWebcamOn = false
    @Volatile
    private var webcamToggleInFlight = false
    private var lastLocalCameraChangeAtMs: Long = 0L

    // Starts or stops the local camera, attaches or detaches its video on every peer
    // and reports the outcome to the UI.
    fun toggleWebcam(): Boolean {
        val id = identity ?: return false
        // Stamped on every call that has an identity, including calls that are rejected just
        // below.
        lastLocalCameraChangeAtMs = System.currentTimeMillis()
        // The moderator rule only blocks turning the camera on; turning it off is never blocked by
        // it.
        if (!localWebcamOn && !_ui.value.room.canUseCamera) {
            showNotice("Камеру в этой комнате могут включать только модераторы")
            return false
        }
        if (webcamToggleInFlight) {
            LorroliaCrashRecorder.recordCameraEvent("TOGGLE_REJECTED in_flight")
            return false
        }
        // The on path is synchronous up to controller.start(); its finally clears the flag before
        // the peer-attach coroutine has finished.
        if (!localWebcamOn) {
            webcamToggleInFlight = true
            return try {
                val pcf = VoicePeerConnectionFactoryHolder.get(appContext)
                val controller =
                    cameraController ?: VoiceCameraController(appContext, pcf).also {
                        cameraController = it
                        // "user_stop" and unknown reasons are ignored. The three fault reasons
                        // each launch a fail-safe shutdown, and only "camera_stream_dead" gets the
                        // message about frames stopping.
                        it.setRuntimeListener { reason ->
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
                        }
                    }
                when (val start = controller.start()) {
                    is VoiceCameraController.StartResult.Failure -> {
                        // A failed start keeps the cached controller for the next attempt and
                        // records the reason in both the UI and the diagnostics.
                        localWebcamOn = false
                        _ui.value = _ui.value.copy(
                            webcamEnabled = false,
                            webcamStalled = false,
                            webcamError = start.reason,
                            webcamStatus = "Не удалось включить камеру",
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
                        // The UI shows the camera as on before any peer carries the video; if the
                        // later attach throws, failSafeDisableWebcam is left to turn it back off.
                        _ui.value = _ui.value.copy(
                            webcamEnabled = true,
                            webcamFrontFacing = controller.isFrontFacing(),
                            webcamStalled = false,
                            webcamError = null,
                            webcamStatus = null,
                        )
                        scope.launch {
                            try {
                                mutex.withLock {
                                    peers.values.forEach { peer ->
                                        if (!peer.isClosed) {
                                            // Each peer is wrapped in runCatching so that one
                                            // failing peer does not stop the loop or the attach.
                                            runCatching { peer.logMediaSnapshot("AUDIO_BEFORE_CAMERA") }
                                        }
                                    }
                                    // Not wrapped, so a throw here skips the steps that follow and
                                    // lands in the catch that disables the webcam.
                                    attachActiveVideoToAllPeersLocked()
                                    // After video senders are added, the local audio is rechecked
                                    // on every open peer with the current mute state.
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
                                    // Renegotiation and the media-state emit are best effort here;
                                    // a failure in either does not undo the attach.
                                    runCatching { renegotiateAllPeersLocked() }
                                    runCatching { emitLocalMediaStateLocked(id) }
                                    refreshParticipantsVideoUiLocked()
                                    // Diagnostics only: logs whether the local participant's track
                                    // is the same object the controller returned.
                                    val localParticipant = _ui.value.participants.firstOrNull { it.isLocalSession }
                                    val participantTrack = localParticipant?.webcamVideoTrack
                                    VoiceVideoDiag.trackIdentity("participant.local", participantTrack)
                                    VoiceVideoDiag.log(
                                        "TRACK",
                                        "sameObject=${participantTrack === video} controllerFrames=${controller.localProbeFrames()}",
                                    )
                                }
                                LorroliaCrashRecorder.recordCameraEvent("ATTACH_TO_PEERS_DONE")
                                // Called after the lock is released, so it does not hold the
                                // mutex.
                                watchLocalCameraCaptureHints()
                            } catch (t: Throwable) {
                                LorroliaCrashRecorder.recordCameraEvent("ATTACH_OR_WATCH_THROW ${t.message}")
                                VoiceTopicDiag.log("VOICE_VIDEO", "webcam post-start fail=${t.message}")
                                failSafeDisableWebcam(
                                    reason = t.message ?: "attach_failed",
                                    userMessage = "Не удалось включить камеру",
                                )
                            }
                        }
                        // True means the capturer started; the video is attached to peers later,
                        // in the coroutine above.
                        true
                    }
                }
            } catch (t: Throwable) {
                VoiceTopicDiag.log("VOICE_VIDEO", "webcam start fail=${t.message}")
                LorroliaCrashRecorder.recordCameraEvent("TOGGLE_THROW ${t.message}")
                localWebcamOn = false
                runCatching { cameraController?.stop() }
                _ui.value = _ui.value.copy(
                    webcamEnabled = false,
                    webcamError = t.message ?: "camera_start_failed",
                    webcamStatus = "Не удалось включить камеру",
                )
                false
            } finally {
                webcamToggleInFlight = false
            }
        }
        // The off path returns true at once, and the flag stays set until the coroutine's finally,
        // so any toggle before then is rejected.
        webcamToggleInFlight = true
        // The op id ties together all log lines from this single stop sequence.
        val cameraStopOp = VoiceLifecycleDiag.nextCameraStopOp()
        scope.launch {
            try {
                VoiceLifecycleDiag.log(
                    phase = "CAMERA_OFF_REQUEST",
                    reason = "user_toggle",
                    topicId = identity?.topicId,
                    controllerState = cameraController?.state?.name,
                    roomState = _ui.value.connection.name,
                    socketConnected = realtime.connectionState.value == RealtimeConnectionState.Connected,
                    peerCount = peers.size,
                    cameraStopOp = cameraStopOp,
                )
                // Video senders are detached and the participant UI is refreshed before the
                // capturer itself stops.
                mutex.withLock {
                    localWebcamOn = false
                    VoiceVideoDiag.log("CAPTURE", "CAMERA_STOP_BEGIN op=$cameraStopOp")
                    VoiceLifecycleDiag.log(
                        phase = "VIDEO_SENDERS_DETACH_BEGIN",
                        topicId = identity?.topicId,
                        controllerState = "STOPPING",
                        roomState = _ui.value.connection.name,
                        peerCount = peers.size,
                        cameraStopOp = cameraStopOp,
                    )
                    clearVideoOnAllPeersLocked()
                    VoiceLifecycleDiag.log(
                        phase = "VIDEO_SENDERS_DETACH_END",
                        topicId = identity?.topicId,
                        cameraStopOp = cameraStopOp,
                    )
                    refreshParticipantsVideoUiLocked()
                    _ui.value = _ui.value.copy(
                        webcamEnabled = false,
                        webcamStalled = false,
                        webcamError = null,
                        webcamStatus = null,
                    )
                }
                withContext(Dispatchers.Main.immediate) {
                    toggleWebcamMainThreadStop()
                }
                // A 48 ms pause separates the main-thread stop step from stopping the capturer.
                delay(48L)
                mutex.withLock {
                    VoiceLifecycleDiag.log(
                        phase = "CAMERA_CAPTURE_STOP_BEGIN",
                        topicId = identity?.topicId,
                        cameraStopOp = cameraStopOp,
                    )
                    VoiceVideoDiag.log("CAPTURE", "CAMERA_STOP_CAPTURER op=$cameraStopOp")
                    cameraController?.stop()
                    // Logged as "OFF" when no controller was ever created.
                    val ctrlState = cameraController?.state?.name ?: "OFF"
                    VoiceLifecycleDiag.log(
                        phase = "CAMERA_CAPTURE_STOP_END",
                        topicId = identity?.topicId,
                        controllerState = ctrlState,
                        cameraStopOp = cameraStopOp,
                    )
                    VoiceLifecycleDiag.log(
                        phase = "VIDEO_RESOURCES_DISPOSED",
                        topicId = identity?.topicId,
                        cameraStopOp = cameraStopOp,
                    )
                    // The identity is read again after the suspension points; renegotiation and
                    // the media-state emit are skipped when it is null.
                    val idNow = identity
                    if (idNow != null) {
                        runCatching { renegotiateAllPeersLocked() }
                        runCatching { emitLocalMediaStateLocked(idNow) }
                        VoiceLifecycleDiag.log(
                            phase = "MEDIA_STATE_FALSE_SENT",
                            topicId = idNow.topicId,
                            cameraStopOp = cameraStopOp,
                        )
                    }
                    // Audio is rechecked on every open peer now that the video senders are gone.
                    localAudioTrack?.let { audio ->
                        peers.values.forEach { peer ->
                            if (!peer.isClosed) {
                                runCatching { peer.ensureLocalAudioIntact(audio, micMuted()) }
                            }
                        }
                    }
                    VoiceVideoDiag.log("CAPTURE", "CAMERA_STOP_COMPLETE op=$cameraStopOp")
                    VoiceLifecycleDiag.log(
                        phase = "CAMERA_OFF_COMPLETE",
                        reason = "user_toggle",
                        topicId = identity?.topicId,
                        controllerState = "OFF",
                        roomState = _ui.value.connection.name,
                        socketConnected = realtime.connectionState.value == RealtimeConnectionState.Connected,
                        peerCount = peers.size,
                        cameraStopOp = cameraStopOp,
                    )
                }
            } catch (t: Throwable) {
                LorroliaCrashRecorder.recordCameraEvent("TOGGLE_STOP_THROW ${t.message}")
                VoiceTopicDiag.log("VOICE_VIDEO", "webcam stop fail=${t.message}")
                // If any stage throws, the capturer is still stopped best effort; localWebcamOn is
                // already false if the first locked stage ran.
                runCatching { cameraController?.stop() }
            } finally {
                webcamToggleInFlight = false
            }
        }
        // This is logged on the caller's thread, usually before the stop coroutine has finished.
        VoiceTopicDiag.log("VOICE_VIDEO", "webcam off")
        return true
    }

    companion object
}
