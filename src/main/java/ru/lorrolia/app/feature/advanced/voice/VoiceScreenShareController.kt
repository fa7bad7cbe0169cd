/*
 * Captures the device screen into a WebRTC video track through a media projection, and tears it
 * down again. start first calls stop, then builds a texture helper, a screen capturer and a video
 * source, and keeps them in fields only once capture has begun. If capture fails, it disposes them
 * and returns null. While capturing, a component callback re-applies the profile's capture size on
 * configuration changes. stop unregisters that callback, then disposes the capturer, track, source
 * and helper in that order, while the projection's own stop only logs and calls
 * onProjectionStopped.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.projection.MediaProjection
import android.util.Log
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class VoiceScreenShareController(
    private val context: Context,
    private val factory: PeerConnectionFactory,
    private val onProjectionStopped: (() -> Unit)? = null,
) {
    private var capturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    /**
     * Set only after a successful start and cleared by stop.
     */
    var videoTrack: VideoTrack? = null
        private set

    /**
     * Holds the profile of the last start, so the rotation callback reuses its frame rate and
     * sizing.
     */
    private var profile: VoiceScreenProfile = VoiceScreenProfile.Standard

    // Re-applies the capture size when the screen rotates.
    private val rotationCallbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            // Display metrics are read again here, so the size reflects the new orientation.
            val (w, h) = captureDimensions()
            // Errors are swallowed, and a null capturer makes this a no-op.
            runCatching { capturer?.changeCaptureFormat(w, h, profile.frameRate) }
        }

        @Deprecated("Deprecated in Java")
        override fun onLowMemory() {}
    }

    /**
     * The profile derives the capture size from the current display width and height in pixels.
     */
    private fun captureDimensions(): Pair<Int, Int> {
        val dm = context.resources.displayMetrics
        return profile.captureSize(dm.widthPixels, dm.heightPixels)
    }

    fun start(projectionResultData: Intent, profile: VoiceScreenProfile): VideoTrack? {
        // Calling stop first means a repeated start doesn't leave the previous capturer, helper or
        // registered callback behind.
        stop()
        this.profile = profile
        val helper = SurfaceTextureHelper.create(
            "VoiceScreenCapture",
            VoicePeerConnectionFactoryHolder.eglBaseContext(),
        )
        val projectionCallback = object : MediaProjection.Callback() {
            override fun onStop() {
                Log.d(TAG, "[VOICE_SCREEN] MediaProjection stopped by system")
                onProjectionStopped?.invoke()
            }
        }
        val capturerForTrack = ScreenCapturerAndroid(projectionResultData, projectionCallback)
        // Passing true marks this source as a screencast.
        val source = factory.createVideoSource(true)
        val (width, height) = captureDimensions()
        val started = runCatching {
            capturerForTrack.initialize(helper, context, source.capturerObserver)
            capturerForTrack.startCapture(width, height, profile.frameRate)
        }.onFailure { e ->
            Log.d(TAG, "[VOICE_SCREEN] startCapture failed: ${e.message}")
        }
        // Nothing is stored in fields yet, so cleanup works on the locals and the controller stays
        // stopped.
        if (started.isFailure) {
            runCatching { capturerForTrack.dispose() }
            runCatching { helper.dispose() }
            runCatching { source.dispose() }
            return null
        }
        val track = factory.createVideoTrack(TRACK_ID, source).apply {
            setEnabled(true)
        }
        // Fields are filled only after success, which keeps stop's null check accurate after a
        // failed start.
        capturer = capturerForTrack
        surfaceTextureHelper = helper
        videoSource = source
        videoTrack = track
        // Registered last, while stop unregisters it first, so rotation never touches a disposed
        // capturer.
        runCatching { context.registerComponentCallbacks(rotationCallbacks) }
        Log.d(TAG, "[VOICE_SCREEN] screen capture started ${width}x$height@${profile.frameRate}")
        return track
    }

    fun stop() {
        // An early return makes stop a no-op when nothing is running, which is why start can call
        // it unconditionally.
        if (capturer == null && videoTrack == null) return
        runCatching { context.unregisterComponentCallbacks(rotationCallbacks) }
        // Each release is wrapped on its own, so one failure still lets the remaining steps run
        // and every field gets cleared.
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        capturer = null
        runCatching { videoTrack?.dispose() }
        videoTrack = null
        runCatching { videoSource?.dispose() }
        videoSource = null
        runCatching { surfaceTextureHelper?.dispose() }
        surfaceTextureHelper = null
        Log.d(TAG, "[VOICE_SCREEN] screen capture stopped")
    }

    companion object {
        private const val TAG = "VoiceScreenShareController"
        private const val TRACK_ID = "lorrolia_voice_screen"
    }
}
