/*
 * Treats every Unit emission as a bare signal and calls refreshPinned on the view model.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

internal class PinnedUpdateCollector(
    private val vm: DmChatViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        vm.refreshPinned()
    }
}
