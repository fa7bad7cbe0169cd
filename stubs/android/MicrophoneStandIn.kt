// Stand-in for the microphone (a device) behind android.media.MediaRecorder: Robolectric's own shadow keeps the
// recorder's settings and states but records nothing. This one hears silence: on stop it writes to the file the
// app gave 16-bit PCM silence for the time the recording ran, at the rate and channels the app set. Tests that
// record a voice message register it with @Config(shadows = [MicrophoneStandIn::class]).
package ru.lorrolia.stubs.android

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    private var startedAtMs = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAtMs = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val frames = (SystemClock.elapsedRealtime() - startedAtMs) * audioSamplingRate / 1000
        File(outputPath).writeBytes(ByteArray((frames * audioChannels * 2).toInt()))
    }
}
