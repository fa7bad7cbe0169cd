// Stand-in for the speaker (a device) behind android.media.AudioTrack: Robolectric's own shadow counts every frame
// written as played at once, so a player takes a whole clip as heard the moment it is written. This one plays at the
// track's sample rate while the track plays: the playback head moves with the clock, up to the frames written. Tests
// that play sound register it with @Config(shadows = [SpeakerStandIn::class]).
package ru.lorrolia.stubs.android

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class SpeakerStandIn : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var lastLookMs = 0L

    @Implementation
    override fun play() {
        super.play()
        lastLookMs = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.elapsedRealtime()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) playedFrames += (now - lastLookMs) * track.sampleRate / 1000
        lastLookMs = now
        // A flush empties what was written, and the head goes back with it.
        playedFrames = minOf(playedFrames, super.getPlaybackHeadPosition().toLong())
        return playedFrames.toInt()
    }
}
