/*
 * Runs a WebRTC voice session for one chat topic. It keeps the peer sessions, the queued ICE
 * candidates and offers, the local audio track, and the camera and screen-share controllers, and
 * it publishes UI state through a MutableStateFlow. A connect timeout and an activity loop run as
 * jobs in a private scope. Methods ending in Locked run under the sessionIo mutex, as the timeout
 * path shows. Teardown plays the leave sound, cancels the jobs, optionally signals leave, unpins
 * the chat and then releases all media and peers.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.VoiceSignalEvent

class AdvancedVoiceSessionManager(
    context: Context,
    private val realtime: LorroliaRealtimeClient,
) {
    /**
     * Camera, share and muted flags for one participant, kept in soundRoster.
     */
    private data class SoundState(val camera: Boolean, val share: Boolean, val muted: Boolean)

    /**
     * SupervisorJob, so one failing job (timeout, activity loop, registry work) does not cancel
     * the scope or its sibling jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Only the application context is kept; it is what stops the call and screen-capture services.
     */
    private val appContext = context.applicationContext
    private val peers = VoicePeerMap<AdvancedVoicePeerSession>()
    private val iceQueue = VoiceIceCandidateQueue()
    private val pendingOffers = ArrayList<VoiceSignalEvent>()
    private val remoteMediaStates = mutableMapOf<String, RemoteMediaState>()
    private val pendingRenegotiations = mutableSetOf<String>()
    private val speakingDetector = VoiceSpeakingDetector()

    private var identity: VoiceSessionIdentity? = null
    private var localClientId: String? = null
    private var joinedServer: Boolean = false
    private var localAudioReady: Boolean = false

    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var levelListener: VoiceCaptureLevelBus.Listener? = null
    private var audioRoute: VoiceAudioRouteHelper? = null
    private var cameraController: VoiceCameraController? = null
    private var screenShareController: VoiceScreenShareController? = null
    private var localWebcamOn = false
    private var localScreenSharing = false
    private var localSpeaking = false
    private var localDeafened = false
    private var pttHeld = false

    /**
     * When non-null, room sounds are active. Teardown plays "leave" only in that case and then
     * nulls it, so a repeated teardown stays silent.
     */
    private var soundRoster: Map<String, SoundState>? = null

    private var collectorsJob: Job? = null
    private var activityJob: Job? = null
    private var connectTimeoutJob: Job? = null

    /**
     * Whenever remote video changes, the registry calls back to rebuild the participants' video
     * UI.
     */
    private val remoteVideoRegistry = VoiceRemoteVideoRegistry(scope) { refreshParticipantsVideoUiLocked() }
    private val _ui = MutableStateFlow(
        AdvancedVoiceSessionUi(videoRegistryRef = remoteVideoRegistry),
    )

    private fun scheduleConnectTimeout(id: VoiceSessionIdentity, epoch: Long, attemptId: Long) {
        // Cancels the previous timer so only one connect timeout is ever armed.
        connectTimeoutJob?.cancel()
        VoiceTopicDiag.log("ADV_VOICE_TIMEOUT_ARM", "attemptId=$attemptId epoch=$epoch")
        VoiceTopicDiag.log("ADV_VOICE_TRACE_11_TIMEOUT_ARM", "attemptId=$attemptId")
        connectTimeoutJob = scope.launch {
            VoiceConnectTimeoutLogic.runConnectTimeout(
                attemptId = attemptId,
                getIdentity = { identity },
                getConnection = { _ui.value.connection },
                onTimeout = { epoch, id ->
                    scope.launch {
                        sessionIo.withLock {
                            // Rechecked under the lock: a timeout from an older topic, or one
                            // arriving after Connected or Idle, is dropped instead of tearing down
                            // a live or finished session.
                            if (identity?.topicId != id.topicId) return@withLock
                            if (_ui.value.connection == AdvancedVoiceConnectionState.Connected ||
                                _ui.value.connection == AdvancedVoiceConnectionState.Idle
                            ) return@withLock
                            // emitLeave is false, so no leave signal is sent to the server for an
                            // attempt that never connected.
                            teardownLocked(reason = "connect_timeout", emitLeave = false)
                        }
                    }
                },
            )
        }
    }

    private fun startActivityLoop(id: VoiceSessionIdentity, epoch: Long) {
        // Replaces any running loop so two loops never play sounds at once.
        activityJob?.cancel()
        activityJob = scope.launch {
            VoiceConnectTimeoutLogic.runActivityLoop(
                getIdentity = { identity },
                isMuted = { _ui.value.muted },
                hasSpeakingPeer = { peers.values().any { it.speaking.value } },
                play = { event -> getRoomSounds().play(event) },
            )
        }
    }

    /**
     * Releases everything that belongs to the current session; each field is reset so a later join
     * starts from clean state.
     */
    private fun releaseLocalMediaLocked() {
        levelListener?.let { VoiceCaptureLevelBus.removeListener(it) }
        levelListener = null
        speakingDetector.reset()
        localSpeaking = false
        // The track is disabled before it is disposed, so it stops sending first.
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
            if (!s.isClosed()) {
                // Both the camera and the screen video senders are cleared, but only on peers that
                // are still open.
                s.clearVideoTrack()
                s.clearVideoTrack(screen = true)
            }
        }
        refreshParticipantsVideoUiLocked()
        cameraController?.stop()
        cameraController = null
        val hadScreen = screenShareController != null || localScreenSharing
        screenShareController?.stop()
        screenShareController = null
        // The capture service is stopped only when a screen share was set up.
        if (hadScreen) VoiceScreenCaptureService.stop(appContext)
        remoteMediaStates.clear()
        remoteVideoRegistry.clearAll()
        pendingRenegotiations.clear()
        audioRoute?.restore()
        audioRoute = null
        // peers.clear() hands back the removed sessions, and each one is closed through
        // closePeerLocked.
        peers.clear().forEach(::closePeerLocked)
        iceQueue.clearAll()
        pendingOffers.clear()
        localDeafened = false
        pttHeld = false
        // The call service is stopped last, after all media is released.
        VoiceCallService.stop(appContext)
    }

    /**
     * Removes the peer's remote video and refreshes the UI before closing, so no tile refers to a
     * closed session.
     */
    private fun closePeerLocked(session: AdvancedVoicePeerSession) {
        remoteVideoRegistry.clearUser(session.remoteUserId)
        refreshParticipantsVideoUiLocked()
        session.close()
    }

    private fun teardownLocked(reason: String, emitLeave: Boolean) {
        if (soundRoster != null) {
            getRoomSounds().play("leave")
        }
        soundRoster = null
        VoiceTopicDiag.log("ADV_VOICE_LEAVE", "reason=$reason")
        VoiceLifecycleDiag.log(
            event = if (emitLeave) "VOICE_LEAVE_EMIT" else "VOICE_SESSION_STOP",
            reason = reason,
            chatId = identity?.topicId,
            cameraState = cameraController?.state?.name,
            connection = _ui.value.connection.name,
            peerCount = peers.size(),
        )
        // Timers and jobs are cancelled before media is released, so none of them fires against
        // disposed tracks or closed peers.
        cancelAllPeerDisconnectGrace()
        connectTimeoutJob?.cancel()
        activityJob?.cancel()
        collectorsJob?.cancel()
        collectorsJob = null
        val id = identity
        if (emitLeave && id != null) {
            realtime.emitVoiceLeave(id.chatId, id.topicId)
        }
        // The chat is unpinned whenever an identity exists, even when no leave is emitted.
        id?.let { realtime.unpinVoiceChat(it.chatId) }
        releaseLocalMediaLocked()
        // The identity itself is left set; only the client id and the joined flag are cleared
        // here.
        localClientId = null
        joinedServer = false
    }

    companion object
}
