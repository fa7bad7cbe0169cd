/*
 * Requests older messages when the collected first index is 2 or less, no older load is running
 * and more history exists.
 */
package ru.lorrolia.app.feature.groupchat

import kotlinx.coroutines.flow.FlowCollector

private class GroupChatOlderLoadCollector<T>(
    private val ready: GroupChatUiState.Ready,
    private val listItems: List<GroupChatListItem>,
    private val onLoadOlder: (String?, Int) -> Unit,
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        val (first, second) = value
        if (first > 2 || ready.olderLoading || !ready.hasMoreOlder) {
            return
        }
        if (listItems.isEmpty()) {
            return
        }
        val anchorIndex = first.coerceAtLeast(0)
        // The anchor is the first Message at or after the clamped index. For example, a first
        // value of -1 clamps to 0, and when no Message is found the id passed on is null.
        val anchor = listItems.drop(anchorIndex).firstOrNull { it is GroupChatListItem.Message }
            as? GroupChatListItem.Message
        onLoadOlder(anchor?.message?.id, second)
    }
}
