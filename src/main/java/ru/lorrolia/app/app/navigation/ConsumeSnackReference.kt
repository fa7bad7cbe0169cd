package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel

// Cached bound method reference to AdvancedTopicsViewModel.consumeSnack(): Unit
internal class ConsumeSnackReference(
    private val receiver: AdvancedTopicsViewModel,
) : Function0<Unit> {
    /**
     * Holds one receiver for its lifetime and calls consumeSnack each time.
     */
    override fun invoke() {
        return receiver.consumeSnack()
    }
}
