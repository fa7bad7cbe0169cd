// Stand-in for the org.webrtc library (io.getstream:stream-webrtc-android), whose native library is Android-only
// and does not load on this JVM; the camera, microphone and MediaProjection are devices it lacks as well. Only the
// members the app calls.
// Capturers keep their state (initialized, capturing, format, facing) and deliver no frames; the enumerators
// name one front and one back camera. The renderer is a plain SurfaceView that draws nothing.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.util.AttributeSet
import android.view.SurfaceView

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, context: Context, capturerObserver: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler {
        fun onCameraError(errorDescription: String?)
        fun onCameraDisconnected()
        fun onCameraFreezed(errorDescription: String?)
        fun onCameraOpening(cameraName: String?)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }

    fun switchCamera(switchEventsHandler: CameraSwitchHandler?)
}

/** What the two enumerators share, so that either can stand where the app picks one. */
interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun isBackFacing(deviceName: String): Boolean
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer?
}

private open class StandInCameraEnumerator : CameraEnumerator {
    override val deviceNames: Array<String> get() = arrayOf(FRONT, BACK)
    override fun isFrontFacing(deviceName: String): Boolean = deviceName == FRONT
    override fun isBackFacing(deviceName: String): Boolean = deviceName == BACK
    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? =
        if (deviceName in deviceNames) StandInCameraCapturer(deviceName, eventsHandler) else null

    companion object {
        const val FRONT = "1"
        const val BACK = "0"
    }
}

/**
 * The captureToTexture flag is ignored and the names are fixed, not read from the device's cameras
 * as in the real enumerators.
 */
class Camera1Enumerator(captureToTexture: Boolean) : CameraEnumerator by StandInCameraEnumerator()

class Camera2Enumerator(context: Context) : CameraEnumerator by StandInCameraEnumerator() {
    companion object {
        @JvmStatic
        fun isSupported(context: Context): Boolean = true
    }
}

private class StandInCameraCapturer(
    @Volatile private var deviceName: String,
    private val events: CameraVideoCapturer.CameraEventsHandler?,
) : CameraVideoCapturer {
    private var initialized = false
    private var capturing = false

    /**
     * The observer is dropped, so no frames or camera events ever arrive, unlike the real
     * capturer.
     */
    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, context: Context, capturerObserver: CapturerObserver) {
        initialized = true
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        check(initialized) { "startCapture before initialize" }
        capturing = true
    }

    override fun stopCapture() {
        capturing = false
    }

    /**
     * Does nothing here; the real capturer restarts capture at the new format.
     */
    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {}

    override fun dispose() {
        capturing = false
        initialized = false
    }

    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {
        if (!capturing) {
            switchEventsHandler?.onCameraSwitchError("Camera is not running")
            return
        }
        deviceName = if (deviceName == StandInCameraEnumerator.FRONT) StandInCameraEnumerator.BACK else StandInCameraEnumerator.FRONT
        switchEventsHandler?.onCameraSwitchDone(deviceName == StandInCameraEnumerator.FRONT)
    }
}

class ScreenCapturerAndroid(
    private val mediaProjectionPermissionResultData: Intent,
    private val mediaProjectionCallback: MediaProjection.Callback,
) : VideoCapturer {
    private var initialized = false
    private var capturing = false

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, context: Context, capturerObserver: CapturerObserver) {
        initialized = true
    }

    /**
     * No MediaProjection is created from the permission data, so the projection callback is never
     * called.
     */
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        check(initialized) { "startCapture before initialize" }
        capturing = true
    }

    override fun stopCapture() {
        capturing = false
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {}

    override fun dispose() {
        capturing = false
    }
}

class SurfaceTextureHelper private constructor(private val threadName: String) {
    fun dispose() {}

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper(threadName)
    }
}

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents
}

open class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), VideoSink {
    private var mirror = false
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}

    fun release() {}

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
    }

    /**
     * Frames are dropped here; the real renderer draws them to the surface.
     */
    override fun onFrame(frame: VideoFrame) {}
}
