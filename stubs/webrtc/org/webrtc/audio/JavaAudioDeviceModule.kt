// Stand-in for the org.webrtc library (io.getstream:stream-webrtc-android), whose native library is Android-only
// and does not load on this JVM; the camera, microphone and MediaProjection are devices it lacks as well. Only the
// members the app calls.
// There is no microphone or speaker here: the module records nothing, so the samples callback is kept and never
// called.
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor(internal val samplesReadyCallback: SamplesReadyCallback?) {
    class AudioSamples(val audioFormat: Int, val channelCount: Int, val sampleRate: Int, val data: ByteArray?)

    fun interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }

    class Builder internal constructor() {
        private var samplesReadyCallback: SamplesReadyCallback? = null
        fun setUseHardwareAcousticEchoCanceler(use: Boolean): Builder = this
        fun setUseHardwareNoiseSuppressor(use: Boolean): Builder = this
        fun setSamplesReadyCallback(callback: SamplesReadyCallback): Builder = apply { samplesReadyCallback = callback }
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule(samplesReadyCallback)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder()
    }
}
