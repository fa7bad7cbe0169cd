/*
 * Exposes one AdvancedVoiceTopicViewModel as a callback that starts loading room bans.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel
import ru.lorrolia.app.feature.advanced.voice.VoiceRoomBan

// Cached bound method reference to AdvancedVoiceTopicViewModel.loadRoomBans(Function1<List<VoiceRoomBan>, Unit>): Unit
internal class LoadRoomBansReference(
    private val receiver: AdvancedVoiceTopicViewModel,
) : Function1<Function1<List<VoiceRoomBan>, Unit>, Unit> {
    /**
     * This returns Unit, so the list of VoiceRoomBan reaches the caller through the supplied
     * callback, if loadRoomBans calls it.
     */
    override fun invoke(p1: Function1<List<VoiceRoomBan>, Unit>) {
        return receiver.loadRoomBans(p1)
    }
}
