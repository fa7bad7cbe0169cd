/*
 * Builds the WebRTC PeerConnectionFactory once per process with double-checked locking, and keeps
 * the EGL base and Java audio device module it was built with. Captured microphone samples go to
 * VoiceCaptureLevelBus through the audio module's samples-ready callback. eglBaseContext only
 * works after get has run.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Lazily builds one process-wide [PeerConnectionFactory], together with the
 * [EglBase] and audio device module it uses.
 */
object VoicePeerConnectionFactoryHolder {
    /**
     * Tracks the one-time PeerConnectionFactory.initialize call separately from the factory field.
     * A later get that has to build again therefore skips that call.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Volatile so the unlocked read in get sees a factory published inside the lock.
     */
    @Volatile private var factory: PeerConnectionFactory? = null

    @Volatile private var eglBase: EglBase? = null

    @Volatile private var audioDeviceModule: JavaAudioDeviceModule? = null

    fun get(context: Context): PeerConnectionFactory {
        // This fast path takes no lock. The repeat check under the lock stops two racing threads
        // from each building a factory.
        factory?.let { return it }
        synchronized(this) {
            factory?.let { return it }
            // The application context is used rather than the caller's context, so the
            // process-wide objects do not keep a possibly short-lived context alive.
            val appContext = context.applicationContext
            if (initialized.compareAndSet(false, true)) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions
                        .builder(appContext)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions(),
                )
            }

            // The video encoder and decoder factories share this EGL context, and eglBaseContext()
            // hands the same context out.
            val created = EglBase.create()
            eglBase = created

            val javaAudioDeviceModule =
                JavaAudioDeviceModule
                    .builder(appContext)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .setSamplesReadyCallback(VoiceCaptureLevelBus.samplesCallback())
                    .createAudioDeviceModule()
            audioDeviceModule = javaAudioDeviceModule

            val encoderFactory =
                DefaultVideoEncoderFactory(created.eglBaseContext, true, true)
            val decoderFactory = DefaultVideoDecoderFactory(created.eglBaseContext)

            val pcFactory =
                PeerConnectionFactory
                    .builder()
                    .setOptions(PeerConnectionFactory.Options())
                    .setAudioDeviceModule(javaAudioDeviceModule)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory()

            // The factory is assigned only after every step above has finished, so the fast path
            // never returns one that is partly built.
            factory = pcFactory
            return pcFactory
        }
    }

    /**
     * Throws IllegalStateException if called before get has created the EGL base.
     */
    fun eglBaseContext(): EglBase.Context =
        eglBase?.eglBaseContext
            ?: error("VoicePeerConnectionFactoryHolder not initialized — call get() first")
}
