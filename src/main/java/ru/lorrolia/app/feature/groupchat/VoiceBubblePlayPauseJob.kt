/*
 * Fetches the voice file for a key through the authenticated media repository and plays it, or
 * reports the failure through the view model.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.media.AuthenticatedMediaRepository
import ru.lorrolia.app.data.media.AuthenticatedMediaResult
import ru.lorrolia.app.data.voice.VoicePlaybackController

internal class VoiceBubblePlayPauseJob(
    private val repo: AuthenticatedMediaRepository,
    private val key: String,
    private val player: VoicePlaybackController,
    private val durationMs: Long?,
    private val knownDuration: Long?,
    private val viewModel: GroupChatViewModel,
) {
    suspend fun run() {
        when (val fileRes = repo.ensureFile(key)) {
            is AuthenticatedMediaResult.Ok -> {
                // Duration falls back from durationMs to knownDuration to 0, so missing values
                // still play; for example, null and 4200 gives 4200.
                val durMs = durationMs ?: knownDuration ?: 0L
                player.playFile(key, fileRes.file, durMs)
            }
            AuthenticatedMediaResult.Unauthorized -> {
                viewModel.snackMessage = "Сессия завершена"
                viewModel.publish()
                viewModel.onSessionInvalid()
            }
            else -> {
                viewModel.snackMessage = "Не удалось воспроизвести голосовое"
                viewModel.publish()
            }
        }
    }
}
