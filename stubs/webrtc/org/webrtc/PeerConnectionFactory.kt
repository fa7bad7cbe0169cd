// Stand-in for the org.webrtc library (io.getstream:stream-webrtc-android), whose native library is Android-only
// and does not load on this JVM; the camera, microphone and MediaProjection are devices it lacks as well. Only the
// members the app calls.
// The factory owns one signalling thread on which every PeerConnection callback runs.
package org.webrtc

import android.content.Context
import java.util.concurrent.Executors
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setEnableInternalTracer(enable: Boolean): Builder = this
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder()
        }
    }

    class Options

    class Builder internal constructor() {
        /**
         * The options, audio module and codec factories are dropped here; the real builder hands
         * them to the native factory.
         */
        fun setOptions(options: Options): Builder = this
        fun setAudioDeviceModule(module: JavaAudioDeviceModule): Builder = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory): Builder = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory): Builder = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    private val signallingThread = Executors.newSingleThreadExecutor { r ->
        Thread(r, "signaling_thread").apply { isDaemon = true }
    }

    /**
     * The configuration is ignored and a connection is always returned, where the real factory may
     * return null when native creation fails.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(signallingThread, observer)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource(constraints)

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id)

    companion object {
        @Volatile private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            // Only sets the flag; the real method loads and initializes the native library.
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

interface EglBase {
    interface Context

    val eglBaseContext: Context

    companion object {
        @JvmStatic
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}
        }
    }
}

class DefaultVideoEncoderFactory(
    eglContext: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
)

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class RTCStats internal constructor(val timestampUs: Long, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport internal constructor(val timestampUs: Long, val statsMap: Map<String, RTCStats>)
