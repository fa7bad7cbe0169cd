/*
 * Counts scroll-to-top requests: a ManualRefreshCompleted event with scrollToTop set increments
 * the shared int state, so each request yields a new value even when requests repeat.
 */
package ru.lorrolia.app.feature.dialogs

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollToTopCollector(
    private val scrollToTopGeneration: MutableIntState,
) : FlowCollector<DialogsUiEvent> {
    override suspend fun emit(event: DialogsUiEvent) {
        when (event) {
            is DialogsUiEvent.ManualRefreshCompleted -> if (event.scrollToTop) {
                scrollToTopGeneration.intValue =
                    scrollToTopGeneration.intValue + 1
            }
        }
    }
}
