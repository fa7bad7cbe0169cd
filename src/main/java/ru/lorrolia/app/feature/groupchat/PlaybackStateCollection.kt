/*
 * Sends every state from the player's state flow to a PlaybackStateCollector, and suspends for as
 * long as that flow is collected.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.voice.VoicePlaybackController

internal class PlaybackStateCollection(
    private val player: VoicePlaybackController,
    private val model: GroupChatViewModel,
) {
    suspend fun collectState() {
        player.state.collect(PlaybackStateCollector(model))
    }
}
