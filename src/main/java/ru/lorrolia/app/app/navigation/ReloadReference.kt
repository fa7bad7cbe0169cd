package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel

// Cached bound method reference to AdvancedTopicsViewModel.reload(): Unit
internal class ReloadReference(
    private val receiver: AdvancedTopicsViewModel,
) : Function0<Unit> {
    /**
     * Each call reloads through the receiver fixed when this object was built.
     */
    override fun invoke() {
        return receiver.reload()
    }
}
