/*
 * Bundles one voice message's media id, duration, waveform, playback state and loading flag for
 * display.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.voice.VoicePlaybackUiState

data class DmVoicePlayerUi(
    val mediaId: String,
    val durationMs: Long,
    val waveform: List<Float>,
    val playback: VoicePlaybackUiState,
    val loadingMedia: Boolean,
)
