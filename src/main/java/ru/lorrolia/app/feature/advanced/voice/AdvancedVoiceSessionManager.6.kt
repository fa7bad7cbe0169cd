/*
 * Manages the camera side of an advanced voice call and builds a copyable video-diagnostics text.
 * It holds the call identity, the camera controller, the local audio track and the peer map. UI
 * state is published through _ui. The diagnostics path reads stats from one live peer connection
 * and merges them with local track and call state. The camera-failure path logs the error, then
 * switches the webcam off under the mutex, clearing video on the peers and renegotiating with
 * them.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import ru.lorrolia.app.core.debug.LorroliaCrashRecorder
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.RealtimeConnectionState

class AdvancedVoiceSessionManager(
    internal val realtime: LorroliaRealtimeClient,
    private val scope: CoroutineScope,
) {
    /**
     * Stays null until a call identity is set; while null, diagnostics report no topic and the
     * fail-safe skips renegotiation and media-state emission.
     */
    internal var identity: VoiceSessionIdentity? = null

    /**
     * Records whether the user asked for the webcam; it can be true while cameraController is
     * null, which diagnostics then report as "ON?".
     */
    private var localWebcamOn = false
    private var cameraController: VoiceCameraController? = null
    internal var localScreenSharing = false
    private var localAudioTrack: AudioTrack? = null
    /**
     * Guards camera and peer changes; helpers whose names end in Locked are called only while it
     * is held.
     */
    internal val mutex = Mutex()
    internal val peers = VoicePeerMap<AdvancedVoicePeerSession>()
    internal val _ui = MutableStateFlow(AdvancedVoiceSessionUi())

    companion object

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
        val pc = peers.values.firstOrNull { !it.isClosed } ?.pc
        val videoTrack = cameraController?.videoTrack
        // Without an open peer there are no stats, so outbound becomes null.
        val report = if (pc != null) awaitPcStats(pc) else null
        val outbound = if (report != null) {
            VoiceVideoQualityDiag.parseOutboundStats(report, System.currentTimeMillis())
        } else {
            null
        }
        val senders = VoiceVideoQualityDiag.collectSenderParams(pc)
        val diagSnapshot = VoiceVideoQualityDiag.snapshotFrom(
            localVideoEnabled = videoTrack?.enabled(),
            localVideoTrackState =videoTrack?.state()?.name,
            senderInfos = senders,
            outboundStats = outbound,
            peerConnected = _ui.value.connection == AdvancedVoiceConnectionUi.Connected,
            localAudioEnabled = localAudioTrack?.enabled(),
            webcamOn = localWebcamOn,
            screenSharing = localScreenSharing,
        )
        // A call counts as active while Connected or Reconnecting, so diagnostics still show a
        // call during reconnection.
        val lifecycle = VoiceLifecycleDiag.toCopyableText(
            callActive =
                _ui.value.connection == AdvancedVoiceConnectionUi.Connected ||
                    _ui.value.connection == AdvancedVoiceConnectionUi.Reconnecting,
            realtimeConnected = realtime.connectionState.value == RealtimeConnectionState.Connected,
            topicId = identity?.topicId,
            peersCount = peers.size,
            webcamState = cameraController?.state?.name ?: if (localWebcamOn) "ON?" else "OFF",
            hasVideoTrack = videoTrack != null,
            hasAudioTrack = localAudioTrack != null,
        )
        // The snapshot and lifecycle text are joined with a newline, and the cache keeps the
        // latest result.
        val text = diagSnapshot.toCopyableText() + "\n" + lifecycle
        VoiceVideoQualityDiagCache.put(text)
        return text
    }

    /**
     * Bridges the callback-based getStats into a suspend call; if getStats throws, it resumes with
     * null, and the isActive checks stop a resume after cancellation or a second resume.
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
     * The user message depends on the reason text: "Preview FREEZE" contains "freez" ignoring case
     * and gives the not-responding message; any other reason gives the failed-to-enable message.
     */
    internal suspend fun onCameraRuntimeFailure(reason: String) {
        LorroliaCrashRecorder.recordCameraEvent("RUNTIME_FAIL $reason")
        VoiceLifecycleDiag.log(
            "CAMERA_ERROR",
            reason,
            identity?.topicId,
            cameraController?.state?.name,
            _ui.value.connection.name,
            peersCount = peers.size,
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

    internal suspend fun failSafeDisableWebcam(reason: String, userMessage: String) {
        mutex.withLock {
            // When the webcam is already off and has no video track, only the UI flags and
            // messages are updated and the peers are left alone.
            if (!localWebcamOn && cameraController?.videoTrack == null) {
                _ui.value = _ui.value.copy(
                    cameraOn = false,
                    cameraFailSafeNotice = reason,
                    cameraUserMessage = userMessage,
                )
                return
            }
            localWebcamOn = false
            LorroliaCrashRecorder.recordCameraEvent("FAILSAFE_DISABLE reason=$reason")
            // Each peer and camera step is wrapped in runCatching, so one failure does not stop
            // the later steps.
            runCatching { clearVideoOnAllPeersLocked() }
            refreshParticipantsVideoUiLocked()
            runCatching { cameraController?.stop() }
            val id = identity
            // Renegotiation and the local media-state emission need the call identity, so both are
            // skipped before one is set.
            if (id != null) {
                runCatching { renegotiateAllPeersLocked() }
                runCatching { emitLocalMediaStateLocked(id) }
            }
            // Each open peer is asked to keep the local audio track with the current mute state
            // after video is removed.
            localAudioTrack?.let { audio ->
                peers.values.forEach { peer ->
                    if (!peer.isClosed) runCatching { peer.ensureLocalAudioIntact(audio, micMuted()) }
                }
            }
            // Refreshed a second time after renegotiation, so participant video reflects the final
            // peer state.
            refreshParticipantsVideoUiLocked()
            _ui.value = _ui.value.copy(
                cameraOn = false,
                cameraStarting = false,
                cameraFailSafeNotice = reason,
                cameraUserMessage = userMessage,
            )
        }
    }
}
