package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

internal class RevisionCollector(
    private val viewModel: DmChatViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Only positive revisions trigger rehydration. A StateFlow hands its current value to a
        // new collector first, so a positive starting value rehydrates at once.
        if (value > 0L) viewModel.rehydrateLockedMessages()
    }
}
