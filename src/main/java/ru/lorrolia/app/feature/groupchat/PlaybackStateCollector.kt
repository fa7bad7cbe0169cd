/*
 * Maps each playback state onto the model's preview flag and its timeline playback UI, copies any
 * known voice durations into the timeline, and republishes the model after every update.
 */
package ru.lorrolia.app.feature.groupchat

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.voice.VoicePlaybackUiState

internal class PlaybackStateCollector(
    private val model: GroupChatViewModel,
) : FlowCollector<VoicePlaybackUiState> {
    override suspend fun emit(value: VoicePlaybackUiState) {
        // "preview:local" is the local recording preview, not a timeline message
        model.voicePreviewPlaying =
            value is VoicePlaybackUiState.Ready && value.mediaId == "preview:local" && value.playing
        model.voicePlaybackUi =
            when (value) {
                is VoicePlaybackUiState.Ready -> {
                    GroupVoicePlaybackUi(value.mediaId, value.playing, value.positionMs, value.durationMs)
                }

                is VoicePlaybackUiState.Error -> {
                    // An error keeps the media id but shows playback as stopped, with position and
                    // duration both at 0.
                    GroupVoicePlaybackUi(value.mediaId, playing = false, positionMs = 0L, durationMs = 0L)
                }

                is VoicePlaybackUiState.Loading,
                VoicePlaybackUiState.Idle,
                -> {
                    null
                }
            }
        // Only timeline media with a positive duration are copied, so the local preview and any
        // duration of 0 ms are skipped.
        if (value is VoicePlaybackUiState.Ready && value.mediaId != "preview:local" && value.durationMs > 0L) {
            model.enrichVoiceDurationInTimeline(value.mediaId, value.durationMs)
        }
        model.publish()
    }
}
