package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel

// Cached bound method reference to AdvancedTopicsViewModel.join(): Unit
internal class JoinReference(
    private val receiver: AdvancedTopicsViewModel,
) : Function0<Unit> {
    /**
     * Each invoke calls join again, with no guard against repeated calls here.
     */
    override fun invoke() {
        return receiver.join()
    }
}
