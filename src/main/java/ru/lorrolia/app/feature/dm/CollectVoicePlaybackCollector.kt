/*
 * Copies each playback state from the player into the view model's state as voicePlayback,
 * replacing the previous value.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ru.lorrolia.app.data.voice.VoicePlaybackUiState

internal class CollectVoicePlaybackCollector(
    private val viewModel: DmChatViewModel,
) : FlowCollector<VoicePlaybackUiState> {
    override suspend fun emit(playback: VoicePlaybackUiState) {
        viewModel._state.update { it.copy(voicePlayback = playback) }
    }
}
