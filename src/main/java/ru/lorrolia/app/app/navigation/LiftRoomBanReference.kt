/*
 * Exposes one AdvancedVoiceTopicViewModel as a two-argument callback for lifting a room ban.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

// Cached bound method reference to AdvancedVoiceTopicViewModel.liftRoomBan(String, Function1<Boolean, Unit>): Unit
internal class LiftRoomBanReference(
    private val receiver: AdvancedVoiceTopicViewModel,
) : Function2<String, Function1<Boolean, Unit>, Unit> {
    /**
     * The Boolean callback is passed through untouched, and liftRoomBan decides when and whether
     * it runs.
     */
    override fun invoke(
        p1: String,
        p2: Function1<Boolean, Unit>,
    ) {
        return receiver.liftRoomBan(p1, p2)
    }
}
