/*
 * Collects the player's state flow, mirroring each playback state into the view model.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.voice.VoicePlaybackController

internal suspend fun DmChatViewModel.collectVoicePlayback(player: VoicePlaybackController) {
    player.state.collect(CollectVoicePlaybackCollector(this))
}
