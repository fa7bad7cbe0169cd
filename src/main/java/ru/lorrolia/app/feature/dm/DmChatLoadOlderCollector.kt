/*
 * Requests older messages once the first visible index is 2 or less, passing an anchor message id
 * and the emitted last index; each emitted value must be a pair of Ints.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

internal class DmChatLoadOlderCollector<T>(
    private val state: DmChatUiState,
    private val listItems: List<DmChatListItem>,
    private val onLoadOlder: (String?, Int) -> Unit,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val pair = value as Pair<Int, Int>
        val first = pair.first
        val last = pair.second
        if (first > 2 || state.isLoadingOlder || !state.hasMore || state.initialLoading) {
            return
        }
        if (listItems.isEmpty()) {
            return
        }
        // The first message at or after the given index is used as the anchor for loading older ones
        val anchor = listItems
            .drop((first - leadingRowCount(state)).coerceAtLeast(0))
            .firstOrNull { item -> item is DmChatListItem.Message }
            as? DmChatListItem.Message
        // With first = 2 and a leading row count of 1, one row is dropped; if no message follows,
        // the id passed is null.
        onLoadOlder(anchor?.message?.id, last)
    }
}
