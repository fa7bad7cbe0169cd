/*
 * Exposes one AdvancedTopicsViewModel as a Boolean callback that forwards each toggle value to
 * onCreateVoiceChange unchanged.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel

// Cached bound method reference to AdvancedTopicsViewModel.onCreateVoiceChange(Boolean): Unit
internal class CreateVoiceChangeReference(
    private val receiver: AdvancedTopicsViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        return receiver.onCreateVoiceChange(p1)
    }
}
