/*
 * Plays local voice files through one lazily built ExoPlayer and publishes progress as a StateFlow
 * of VoicePlaybackUiState. playFile either toggles the loaded item or clears the player, loads a
 * new file and moves the state to Loading. The listener then emits Ready and starts a polling
 * loop, rewinds on end and reports errors. activeId and knownDurationMs are shared by the public
 * calls, the listener and the loop, tying every emitted state to one media id. release frees the
 * player; a later playFile builds a new one.
 */
package ru.lorrolia.app.data.voice

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Тонкая Media3 ExoPlayer-обёртка: один источник файла, без download manager. */
class VoicePlaybackController(
    private val appContext: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {
    private val _state = MutableStateFlow<VoicePlaybackUiState>(VoicePlaybackUiState.Idle)
    val state: StateFlow<VoicePlaybackUiState> = _state.asStateFlow()

    private var player: ExoPlayer? = null
    private var activeId: String? = null
    /**
     * Caller-supplied duration, used by durationOf when the player reports none; stopCurrent
     * resets it to 0.
     */
    private var knownDurationMs: Long = 0L
    private var positionJob: Job? = null

    /**
     * A missing file yields Error without touching the player or activeId.
     */
    fun playFile(mediaId: String, file: File, durationMs: Long = 0L) {
        if (!file.exists()) {
            _state.value = VoicePlaybackUiState.Error(
                mediaId,
                "Не удалось воспроизвести голосовое сообщение",
            )
            return
        }
        ensurePlayer()
        val p = player ?: return
        p.volume = 1f
        // Re-tapping the loaded, prepared message toggles pause and play; any other case falls
        // through to a full reload.
        if (activeId == mediaId && p.playbackState == Player.STATE_READY) {
            if (p.isPlaying) p.pause() else {
                p.play()
                startPositionLoop()
            }
            emitReady()
            return
        }
        // Drops the old item and loop but keeps the player and its listener; activeId is set only
        // afterwards.
        stopCurrent(keepPlayer = true)
        activeId = mediaId
        knownDurationMs = durationMs
        _state.value = VoicePlaybackUiState.Loading(mediaId)
        p.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        p.prepare()
        // Once prepared, STATE_READY in the listener emits Ready and starts the loop.
        p.playWhenReady = true
    }

    fun pause() {
        player?.pause()
        emitReady()
        positionJob?.cancel()
    }

    /**
     * Ignored for another id or an unknown duration; e.g. fraction 0.25 of 8000 ms seeks to 2000
     * ms, and Ready reports that target instead of reading currentPosition.
     */
    fun seekFraction(mediaId: String, fraction: Float) {
        if (activeId != mediaId) return
        val p = player ?: return
        val dur = durationOf(p)
        if (dur <= 0L) return
        val target = (dur * fraction.coerceIn(0f, 1f)).toLong()
        p.seekTo(target)
        emitReady(positionOverride = target)
    }

    /**
     * Unlike release, keeps the player built for the next playFile.
     */
    fun stop() {
        stopCurrent(keepPlayer = true)
        _state.value = VoicePlaybackUiState.Idle
    }

    fun release() {
        positionJob?.cancel()
        positionJob = null
        player?.removeListener(listener)
        player?.release()
        player = null
        activeId = null
        _state.value = VoicePlaybackUiState.Idle
    }

    fun activeMediaId(): String? = activeId

    private fun ensurePlayer() {
        if (player != null) return
        val p = ExoPlayer.Builder(appContext).build()
        val attrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
        // Passing true lets the player handle audio focus itself.
        p.setAudioAttributes(attrs, true)
        p.volume = 1f
        p.addListener(listener)
        player = p
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val id = activeId ?: return
            when (playbackState) {
                Player.STATE_READY -> {
                    emitReady()
                    startPositionLoop()
                }
                // Rewinds and pauses, then publishes a paused Ready at position 0 with the
                // duration kept.
                Player.STATE_ENDED -> {
                    val p = player ?: return
                    p.seekTo(0L)
                    p.pause()
                    positionJob?.cancel()
                    _state.value = VoicePlaybackUiState.Ready(
                        mediaId = id,
                        playing = false,
                        positionMs = 0L,
                        durationMs = durationOf(p),
                    )
                }
                else -> Unit
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            emitReady()
        }

        // The error is tied to the failing id, then activeId is cleared so emitReady and the loop
        // do nothing until the next playFile.
        override fun onPlayerError(error: PlaybackException) {
            val id = activeId
            _state.value = if (id != null) {
                VoicePlaybackUiState.Error(
                    id,
                    "Не удалось воспроизвести голосовое сообщение",
                )
            } else {
                VoicePlaybackUiState.Idle
            }
            activeId = null
            positionJob?.cancel()
        }
    }

    /**
     * Prefers the player's positive duration, then the caller's hint; e.g. an unset player
     * duration with a 4200 ms hint gives 4200, with no hint 0.
     */
    private fun durationOf(p: ExoPlayer): Long {
        val reported = p.duration
        if (reported > 0L) return reported
        if (knownDurationMs > 0L) return knownDurationMs
        return 0L
    }

    private fun emitReady(positionOverride: Long? = null) {
        val id = activeId ?: return
        val p = player ?: return
        _state.value = VoicePlaybackUiState.Ready(
            mediaId = id,
            playing = p.isPlaying,
            positionMs = positionOverride ?: p.currentPosition.coerceAtLeast(0L),
            durationMs = durationOf(p),
        )
    }

    /**
     * Cancels any earlier loop so only one runs; it publishes every 150 ms and ends once playback
     * stops or the id or player is cleared.
     */
    private fun startPositionLoop() {
        positionJob?.cancel()
        positionJob = scope.launch {
            while (isActive) {
                val p = player ?: break
                val id = activeId ?: break
                if (!p.isPlaying) break
                _state.value = VoicePlaybackUiState.Ready(
                    mediaId = id,
                    playing = true,
                    positionMs = p.currentPosition.coerceAtLeast(0L),
                    durationMs = durationOf(p),
                )
                delay(150)
            }
        }
    }

    /**
     * Leaves state untouched; callers set Loading or Idle afterwards.
     */
    private fun stopCurrent(keepPlayer: Boolean) {
        positionJob?.cancel()
        positionJob = null
        player?.stop()
        player?.clearMediaItems()
        activeId = null
        knownDurationMs = 0L
    }
}
