package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

// Cached bound method reference to DmChatViewModel.retryInitial(): Unit
internal class DmRetryInitialReference(
    private val receiver: DmChatViewModel,
) : Function0<Unit> {
    /**
     * Every invocation calls the same receiver captured at construction.
     */
    override fun invoke() {
        return receiver.retryInitial()
    }
}
