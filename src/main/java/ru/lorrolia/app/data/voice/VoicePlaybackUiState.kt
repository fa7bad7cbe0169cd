package ru.lorrolia.app.data.voice

sealed interface VoicePlaybackUiState {
    data object Idle : VoicePlaybackUiState

    data object Loading : VoicePlaybackUiState

    /**
     * Positions are in milliseconds; Ready and Error carry the mediaId they describe.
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
