package ru.lorrolia.app.feature.advanced.voice

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.lorrolia.app.core.debug.LorroliaCrashRecorder

class AdvancedVoiceSessionManager {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val _ui = MutableStateFlow(AdvancedVoiceSessionUi())

    private var identity: VoiceSessionIdentity? = null

    private var localWebcamOn = false

    private var localScreenSharing = false

    private var cameraController: VoiceCameraController? = null

    /**
     * Poll [VoiceCameraController] until the first frame is seen or a hard error is reported;
     * disables the webcam on error or when the attempts run out without a frame.
     */
    private suspend fun watchLocalCameraCaptureHints() {
        repeat(FIRST_FRAME_POLL_ATTEMPTS) {
            // Webcam turned off elsewhere while polling, so stop without failing.
            if (!localWebcamOn) return

            val controller = cameraController
            val frameSeen = controller?.firstCameraFrameSeen == true
            val error = controller?.lastCameraError
            _ui.value = _ui.value.copy(
                firstCameraFrameSeen = frameSeen,
                cameraCaptureError = error,
            )

            if (frameSeen) return
            // A blank error string counts as no error and polling continues.
            if (!error.isNullOrBlank()) {
                failSafeDisableWebcam(
                    error,
                    userMessage = "Не удалось включить камеру",
                )
                return
            }

            delay(FIRST_FRAME_POLL_MS)
        }

        // Reached when every attempt saw neither a frame nor an error; "no_first_frame" stands in
        // when the controller reported nothing.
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

    fun toggleScreenShare(projectionResultIntent: Intent?): Boolean {
        val id = identity ?: return false
        if (!localScreenSharing) {
            if (projectionResultIntent == null) return false
            if (!_ui.value.room.canUseScreenShare) {
                showNotice("Демонстрацию экрана в этой комнате могут включать только модераторы")
                return false
            }
            // Starts asynchronously; true means the request was accepted, not that sharing has
            // begun.
            scope.launch { startScreenShare(id, projectionResultIntent) }
            return true
        }
        scope.launch {
            mutex.withLock {
                // Re-checked under the lock because the unlocked check above can be stale, so two
                // quick toggles stop sharing only once.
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

    private companion object {
        const val FIRST_FRAME_POLL_MS: Long = 500L
        /**
         * 15 attempts at 500 ms each give the camera about 7.5 s to deliver a first frame.
         */
        const val FIRST_FRAME_POLL_ATTEMPTS: Int = 15
    }
}
