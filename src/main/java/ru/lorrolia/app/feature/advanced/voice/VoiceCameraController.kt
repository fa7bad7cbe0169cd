/*
 * Runs the local camera for a WebRTC voice session. start() checks the camera permission and
 * claims the STARTING state with a compare-and-set on stateRef. It then builds a capturer, surface
 * texture helper, video source and track, trying Camera2 first with Camera1 as fallback, and each
 * capture format in order. The resources go into fields only after the whole chain succeeds, and
 * rollbackCameraResourcesOnly releases them on stop() and on failed or aborted starts. Capturer
 * callbacks update the diagnostic fields and report unexpected failures to a RuntimeListener on
 * the main thread, unless a stop or a camera switch explains them.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import ru.lorrolia.app.core.debug.LorroliaCrashRecorder

/**
 * Callers take the track from start() or getVideoTrack() and call stop() to release the camera;
 * the context is used for the permission check, the enumerators and capturer initialization.
 */
class VoiceCameraController(
    private val context: Context,
    private val factory: PeerConnectionFactory,
) {
    /**
     * Outcome of start(): Success carries the live track, and Failure carries a short reason such
     * as permission_denied, busy or no_camera_device, or a prefixed exception message like
     * initialize:<message>.
     */
    sealed class StartResult {
        data class Success(val track: VideoTrack) : StartResult()
        data class Failure(val reason: String) : StartResult()
    }

    /**
     * Success moves OFF to STARTING to ON, and a failed start moves STARTING to ERROR; stop()
     * moves any other state through STOPPING to OFF. tryEnterStarting lets a new start begin only
     * from OFF or ERROR.
     */
    enum class State { OFF, STARTING, ON, STOPPING, ERROR }

    /**
     * Delivers listener callbacks and the delayed flag resets on the main thread, whatever thread
     * the capturer callbacks arrive on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Atomic so that start(), stop() and capturer callbacks see one state, and so that a
     * concurrent start is refused through compare-and-set.
     */
    private val stateRef = AtomicReference(State.OFF)
    /**
     * Set only after tryStartWithEnumerator succeeds and cleared by rollbackCameraResourcesOnly;
     * null means no capturer is held.
     */
    private var capturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    /**
     * Attached when the track is stored and detached on rollback; localProbeFrames() exposes its
     * frame count.
     */
    private val localFrameProbe = VoiceVideoFrameProbe("LOCAL_TRACK")

    /**
     * Passed to device selection on each start, then updated to the side actually chosen, or to
     * the side reported after a switch.
     */
    @get:JvmName("isFrontFacing")
    var frontFacing: Boolean = true
        private set

    /**
     * Holds the last reason code or camera error description; start() clears it once the
     * permission check passes.
     */
    @Volatile
    var lastCameraError: String? = null
        private set

    @Volatile
    var firstCameraFrameSeen: Boolean = false
        private set

    /**
     * Stays true from stop() until, CAMERA_SWITCH_SETTLE_MS later, the state is still OFF, so late
     * close, disconnect and error callbacks from the released capturer count as expected.
     */
    @Volatile
    var cameraStopIntentional: Boolean = false
        private set

    /** Ignore capturer callbacks while switching front/back. */
    @Volatile
    private var cameraSwitching: Boolean = false

    /**
     * Receives only failures seen while the state is ON or STARTING, on the main thread; any
     * exception it throws is swallowed.
     */
    interface RuntimeListener {
        fun onCameraRuntimeFailure(reason: String)
    }

    private var runtimeListener: RuntimeListener? = null

    fun setRuntimeListener(listener: RuntimeListener?) {
        runtimeListener = listener
    }

    fun getState(): State = stateRef.get()

    fun getVideoTrack(): VideoTrack? = videoTrack

    fun localProbeFrames(): Long = localFrameProbe.framesReceived()

    /**
     * Returns the existing track when already ON; otherwise it resets the per-attempt diagnostics,
     * claims STARTING and runs startInternal, turning a thrown exception into a Failure after
     * releasing any stored resources.
     */
    fun start(): StartResult {
        if (stateRef.get() == State.ON && videoTrack != null) {
            return StartResult.Success(videoTrack!!)
        }
        // The permission is checked before the state is claimed, so a denial sets ERROR directly,
        // whatever the current state.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            lastCameraError = "permission_denied"
            camEvent("PERMISSION_DENIED")
            stateRef.set(State.ERROR)
            return StartResult.Failure("permission_denied")
        }
        lastCameraError = null
        firstCameraFrameSeen = false
        cameraStopIntentional = false
        VoiceVideoQualityDiag.resetCapture()
        // Rejects with busy while another start, a stop or a running capture holds the state; the
        // diagnostic fields above are reset even then.
        if (!tryEnterStarting()) {
            camEvent("START_REJECTED busy state=${stateRef.get()}")
            return StartResult.Failure("busy")
        }

        camEvent("CAMERA_BUTTON_ON / START_BEGIN")
        VoiceVideoDiag.log("CAPTURE", "request")

        val result = try {
            startInternal()
        } catch (e: Throwable) {
            val reason = e.message ?: e.javaClass.simpleName
            camEvent("START_THROW $reason")
            VoiceVideoDiag.log("CAPTURE", "error=$reason")
            rollbackCameraResourcesOnly()
            lastCameraError = reason
            stateRef.set(State.ERROR)
            StartResult.Failure(reason)
        }

        when (result) {
            is StartResult.Success -> {
                // A stop() that ran meanwhile has moved the state away from STARTING; the
                // resources stored by this start are then released and the start reports failure.
                if (!stateRef.compareAndSet(State.STARTING, State.ON)) {
                    rollbackCameraResourcesOnly()
                    camEvent("START_ABORTED state=${stateRef.get()}")
                    return StartResult.Failure("stopped")
                }
                camEvent("START_OK trackId=${result.track.id()}")
            }
            is StartResult.Failure -> {
                // Only an attempt still in STARTING moves to ERROR; if stop() already set STOPPING
                // or OFF, that state is kept.
                if (stateRef.get() == State.STARTING) {
                    stateRef.set(State.ERROR)
                }
                camEvent("START_FAIL reason=${result.reason}")
            }
        }
        return result
    }

    /**
     * Does nothing when already OFF. The stop is marked intentional before resources are released,
     * so callbacks fired by stopCapture and dispose are ignored; the state then ends at OFF.
     */
    fun stop() {
        if (stateRef.get() == State.OFF) return
        cameraStopIntentional = true
        stateRef.set(State.STOPPING)
        camEvent("CAMERA_STOP_BEGIN")
        VoiceVideoDiag.log("CAPTURE", "CAMERA_STOP_TRACK begin hash=${videoTrack?.let { System.identityHashCode(it) }}")
        rollbackCameraResourcesOnly()
        firstCameraFrameSeen = false
        stateRef.set(State.OFF)
        camEvent("CAMERA_STOP_COMPLETE")
        VoiceVideoDiag.log("CAPTURE", "CAMERA_STOP_COMPLETE")
        Log.d(TAG, "[VOICE_VIDEO] camera stopped")
        // The intentional flag is cleared only if no new start has left OFF during the delay; a
        // new start() clears it itself.
        mainHandler.postDelayed({
            if (stateRef.get() == State.OFF) {
                cameraStopIntentional = false
            }
        }, CAMERA_SWITCH_SETTLE_MS)
    }

    /**
     * Acts only while ON with a capturer and no switch in progress; onSwitched runs only on
     * success, with the new facing.
     */
    fun switchCamera(onSwitched: (Boolean) -> Unit = {}) {
        val cap = capturer ?: return
        if (stateRef.get() != State.ON) return
        if (cameraSwitching) return
        cameraSwitching = true
        val handler = object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                frontFacing = isFrontCamera
                endCameraSwitch()
                camEvent("SWITCH_CAMERA front=$frontFacing")
                VoiceVideoDiag.log("CAPTURE", "switchCamera front=$frontFacing")
                onSwitched(isFrontCamera)
            }

            override fun onCameraSwitchError(errorDescription: String?) {
                endCameraSwitch()
                camEvent("SWITCH_CAMERA_FAIL $errorDescription")
            }
        }
        // A throw from switchCamera itself also ends the switch, so the flag is reset in every
        // outcome.
        runCatching { cap.switchCamera(handler) }
            .onFailure {
                endCameraSwitch()
                camEvent("SWITCH_CAMERA_FAIL ${it.message}")
            }
    }

    /**
     * Loops because another thread may change the state between get and compareAndSet; it retries
     * until the claim succeeds or a blocking state is seen.
     */
    private fun tryEnterStarting(): Boolean {
        while (true) {
            val s = stateRef.get()
            when (s) {
                State.STARTING, State.STOPPING, State.ON -> return false
                else -> if (stateRef.compareAndSet(s, State.STARTING)) {
                    return true
                }
            }
        }
    }

    /**
     * Example: if Camera2 is supported but its attempt fails and Camera1 also fails, the Camera1
     * reason, not the Camera2 one, ends up in lastCameraError and in the returned result.
     */
    private fun startInternal(): StartResult {
        val useCamera2 = Camera2Enumerator.isSupported(context)
        camEvent("CAMERA2_SUPPORT supported=$useCamera2")
        val primary = tryStartWithEnumerator(useCamera2, if (useCamera2) "Camera2" else "Camera1")
        if (primary is StartResult.Success) return primary
        if (useCamera2) {
            camEvent("CAMERA2_FALLBACK_TO_CAMERA1 after=${(primary as StartResult.Failure).reason}")
            VoiceVideoQualityDiag.onCameraFallback("Camera2", "Camera1")
            // Clears anything held in the controller fields before the Camera1 attempt; the failed
            // Camera2 attempt has already disposed its own partial objects.
            rollbackCameraResourcesOnly()
            val fallback = tryStartWithEnumerator(false, "Camera1")
            if (fallback is StartResult.Success) return fallback
            lastCameraError = (fallback as StartResult.Failure).reason
            return fallback
        }
        lastCameraError = (primary as StartResult.Failure).reason
        return primary
    }

    /**
     * Builds the chain in order: capturer, surface helper, video source, initialize, startCapture,
     * track. Each failure disposes the objects created so far and returns a Failure, so only a
     * Success leaves resources in the fields.
     */
    private fun tryStartWithEnumerator(useCamera2: Boolean, label: String): StartResult {
        camEvent("ENUMERATOR_CREATED backend=$label")
        val enumerator = if (useCamera2) {
            Camera2Enumerator(context)
        } else {
            // true asks Camera1 to capture into a texture, matching the SurfaceTextureHelper used
            // below.
            Camera1Enumerator(true)
        }
        // An enumeration error gives an empty list instead of a throw.
        val deviceNames = runCatching { enumerator.deviceNames }.getOrDefault(emptyArray())
        camEvent("DEVICE_LIST count=${deviceNames.size} names=${deviceNames.joinToString(",")}")
        // A facing lookup that throws counts as false; the current frontFacing value is passed in.
        val device = VoiceCameraStartPolicy.selectDevice(
            deviceNames,
            frontFacing,
            { runCatching { enumerator.isFrontFacing(it) }.getOrDefault(false) },
            { runCatching { enumerator.isBackFacing(it) }.getOrDefault(false) },
        )
        if (device == null) {
            lastCameraError = "no_camera_device"
            camEvent("DEVICE_NONE")
            return StartResult.Failure("no_camera_device")
        }
        frontFacing = device.frontFacing
        camEvent("FRONT_SELECTED name=${device.name} frontFacing=${device.frontFacing} deviceCount=${device.deviceCount}")

        // createCapturer can return null as well as throw; either way the result is a Failure
        // before anything else is created.
        val cap = runCatching {
            enumerator.createCapturer(device.name, cameraEventsHandler(device.name))
        }.getOrElse { err ->
            camEvent("CAPTURER_CREATE_THROW ${err.message}")
            return StartResult.Failure("capturer_create_throw:${err.message}")
        } ?: run {
            camEvent("CAPTURER_CREATE_FAILED")
            return StartResult.Failure("capturer_create_failed")
        }
        camEvent("CAPTURER_CREATED backend=$label")

        val eglCtx = runCatching { VoicePeerConnectionFactoryHolder.eglBaseContext() }
            .getOrElse { err ->
                disposeQuiet(cap)
                return StartResult.Failure("egl_context:${err.message}")
            }
        val surfaceHelper = runCatching {
            SurfaceTextureHelper.create("VoiceCameraCapture", eglCtx)
        }.getOrElse { err ->
            disposeQuiet(cap)
            return StartResult.Failure("surface_helper_throw:${err.message}")
        } ?: run {
            disposeQuiet(cap)
            camEvent("SURFACE_HELPER_NULL")
            return StartResult.Failure("surface_helper_null")
        }
        camEvent("SURFACE_HELPER_CREATED")

        // false marks the source as not a screencast.
        val source = runCatching { factory.createVideoSource(false) }
            .getOrElse { err ->
                disposeQuiet(surfaceHelper)
                disposeQuiet(cap)
                return StartResult.Failure("video_source_throw:${err.message}")
            }
        camEvent("VIDEO_SOURCE_CREATED")

        camEvent("CAPTURER_INITIALIZE_BEGIN")
        runCatching {
            // The capturer delivers frames to the source's capturerObserver through the helper's
            // texture.
            cap.initialize(surfaceHelper, context.applicationContext, source.capturerObserver)
        }.getOrElse { err ->
            camEvent("CAPTURER_INITIALIZE_FAIL ${err.message}")
            disposeQuiet(source)
            disposeQuiet(surfaceHelper)
            disposeQuiet(cap)
            return StartResult.Failure("initialize:${err.message}")
        }
        camEvent("CAPTURER_INITIALIZE_OK")

        var lastFormatError: String? = null
        var chosen: VoiceCameraStartPolicy.CaptureFormat? = null
        var chosenDesc = ""
        var attempt = 0
        // Formats are tried in the policy's order, stopping at the first startCapture that does
        // not throw; if the first throws and the second succeeds, attempt ends at 2 with one
        // logged failure.
        for (format in VoiceCameraStartPolicy.captureFormats) {
            attempt++
            chosenDesc = "${format.width}x${format.height}@${format.fps}"
            VoiceVideoQualityDiag.onCameraRequest(label, device.name, chosenDesc, attempt)
            camEvent("START_CAPTURE_BEGIN $chosenDesc")
            val err = runCatching {
                cap.startCapture(format.width, format.height, format.fps)
            }.exceptionOrNull()
            if (err == null) {
                chosen = format
                break
            }
            val msg = err.message ?: "startCapture_failed"
            lastFormatError = msg
            camEvent("START_CAPTURE_FAIL $chosenDesc err=$msg")
            VoiceVideoQualityDiag.onCameraAttemptFailed(chosenDesc, msg)
        }
        // If every format threw, the last error message is reported.
        val accepted = chosen ?: run {
            disposeQuiet(source)
            disposeQuiet(surfaceHelper)
            disposeQuiet(cap)
            return StartResult.Failure(lastFormatError ?: "startCapture_failed")
        }
        val format = accepted
        chosenDesc = "${format.width}x${format.height}@${format.fps}"
        VoiceVideoQualityDiag.onCameraStartAccepted(chosenDesc)
        camEvent("START_CAPTURE_OK $chosenDesc")

        val track = runCatching {
            factory.createVideoTrack(TRACK_ID, source)
        }.getOrElse { err ->
            runCatching { cap.stopCapture() }
            disposeQuiet(source)
            disposeQuiet(surfaceHelper)
            disposeQuiet(cap)
            return StartResult.Failure("create_track:${err.message}")
        }
        runCatching { track.setEnabled(true) }

        // Fields are written only now, after every step has succeeded; start() still rolls them
        // back if a stop() changed the state in the meantime.
        capturer = cap
        surfaceTextureHelper = surfaceHelper
        videoSource = source
        videoTrack = track
        localFrameProbe.attach(track)

        VoiceVideoDiag.log(
            "CAPTURE",
            "started width=${format.width} height=${format.height} fps=${format.fps} device=${device.name} backend=$label",
        )
        VoiceVideoDiag.trackIdentity("controller", track)
        Log.d(
            TAG,
            "[VOICE_VIDEO] camera started device=${device.name} front=$frontFacing backend=$label",
        )
        camEvent("TRACK_CREATED id=${track.id()}")
        return StartResult.Success(track)
    }

    /**
     * Each failure callback records lastCameraError first and escalates only when no stop or
     * switch explains it.
     */
    private fun cameraEventsHandler(deviceName: String) =
        object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(errorDescription: String?) {
                val reason = errorDescription ?: "camera_error"
                lastCameraError = reason
                camEvent("CAMERA_ERROR $reason intentional=$cameraStopIntentional state=${stateRef.get()}")
                VoiceVideoDiag.log("CAPTURE", "error=$reason")
                if (isExpectedStopCallback()) {
                    camEvent("CAMERA_ERROR_IGNORED_INTENTIONAL_STOP")
                    return
                }
                notifyRuntimeFailure(reason)
            }

            override fun onCameraDisconnected() {
                lastCameraError = "disconnected"
                camEvent("CAMERA_DISCONNECTED intentional=$cameraStopIntentional state=${stateRef.get()}")
                VoiceVideoDiag.log("CAPTURE", "disconnected")
                if (isExpectedStopCallback()) {
                    camEvent("CAMERA_DISCONNECTED_IGNORED_INTENTIONAL_STOP")
                    return
                }
                notifyRuntimeFailure("disconnected")
            }

            override fun onCameraFreezed(errorDescription: String?) {
                val reason = errorDescription ?: "camera_freezed"
                lastCameraError = reason
                camEvent("CAMERA_FREEZED $reason")
                VoiceVideoDiag.log("CAPTURE", "frozen=$reason")
                if (isExpectedStopCallback()) {
                    camEvent("CAMERA_FREEZED_IGNORED_INTENTIONAL_STOP")
                    return
                }
                notifyRuntimeFailure(reason)
            }

            override fun onCameraOpening(openingDeviceName: String?) {
                camEvent("CAMERA_OPENING camera=${openingDeviceName ?: deviceName}")
                VoiceVideoDiag.log("CAPTURE", "opening callback camera=${openingDeviceName ?: deviceName}")
            }

            override fun onFirstFrameAvailable() {
                firstCameraFrameSeen = true
                camEvent("FIRST_FRAME")
                VoiceVideoDiag.log("CAPTURE", "firstFrame")
            }

            override fun onCameraClosed() {
                val state = stateRef.get()
                camEvent("CAMERA_CLOSED intentional=$cameraStopIntentional state=$state")
                VoiceVideoDiag.log("CAPTURE", "closed")
                if (isExpectedStopCallback()) {
                    camEvent("CAMERA_CLOSED_EXPECTED")
                    return
                }
                // A close seen in ERROR is only logged.
                if (state == State.ON || state == State.STARTING) {
                    notifyRuntimeFailure("camera_closed_unexpected")
                }
            }
        }

    /**
     * A callback is expected when a stop was requested, a switch is settling, or the state is
     * STOPPING or OFF.
     */
    private fun isExpectedStopCallback(): Boolean {
        val s = stateRef.get()
        return cameraStopIntentional ||
            cameraSwitching ||
            s == State.STOPPING ||
            s == State.OFF
    }

    /**
     * Checks again because the state can change between callbacks, and reports only in ON or
     * STARTING; the listener field is read when the posted block runs.
     */
    private fun notifyRuntimeFailure(reason: String) {
        if (isExpectedStopCallback()) {
            camEvent("RUNTIME_FAIL_SUPPRESSED reason=$reason state=${stateRef.get()}")
            return
        }
        val s = stateRef.get()
        if (s == State.ON || s == State.STARTING) {
            mainHandler.post {
                runCatching { runtimeListener?.onCameraRuntimeFailure(reason) }
            }
        }
    }

    private fun endCameraSwitch() {
        mainHandler.postDelayed({ cameraSwitching = false }, CAMERA_SWITCH_SETTLE_MS)
    }

    /**
     * Releases the probe, then the capturer (stop, then dispose), the track, the source and the
     * surface helper. Each field is nulled before its object is disposed, and each call is wrapped
     * so one failure does not skip the rest; state and flags are left alone.
     */
    private fun rollbackCameraResourcesOnly() {
        localFrameProbe.detach()
        val cap = capturer
        capturer = null
        runCatching { cap?.stopCapture() }
            .onFailure { VoiceVideoDiag.log("CAPTURE", "stopCapture fail=${it.message}") }
        runCatching { cap?.dispose() }

        val track = videoTrack
        videoTrack = null
        runCatching { track?.setEnabled(false) }
        runCatching { track?.dispose() }

        val src = videoSource
        videoSource = null
        runCatching { src?.dispose() }

        val helper = surfaceTextureHelper
        surfaceTextureHelper = null
        runCatching { helper?.dispose() }
    }

    private fun camEvent(event: String) {
        LorroliaCrashRecorder.recordCameraEvent(event)
    }

    private fun disposeQuiet(cap: CameraVideoCapturer) {
        runCatching { cap.dispose() }
    }

    private fun disposeQuiet(helper: SurfaceTextureHelper) {
        runCatching { helper.dispose() }
    }

    private fun disposeQuiet(source: VideoSource) {
        runCatching { source.dispose() }
    }

    private fun disposeQuiet(track: VideoTrack) {
        runCatching { track.dispose() }
    }

    companion object {
        private const val TAG = "VoiceCameraController"
        private const val TRACK_ID = "lorrolia_voice_webcam"
        /**
         * One delay is used both before cameraSwitching is cleared and before
         * cameraStopIntentional is cleared.
         */
        private const val CAMERA_SWITCH_SETTLE_MS = 1_500L
    }
}
