package ru.lorrolia.app.data.voice

sealed interface VoicePlaybackUiState {
    data object Idle : VoicePlaybackUiState

    data class Loading(val mediaId: String) : VoicePlaybackUiState

    /**
     * Positions are in milliseconds; Loading, Ready and Error carry the mediaId they describe.
     */
    data class Ready(
        val mediaId: String,
        val playing: Boolean,
        val positionMs: Long,
        val durationMs: Long,
    ) : VoicePlaybackUiState

    data class Error(
        val mediaId: String,
        val message: String,
    ) : VoicePlaybackUiState
}
