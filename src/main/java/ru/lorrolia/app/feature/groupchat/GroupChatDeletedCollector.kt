/*
 * Passes every group-deleted event straight to the view model's handleDeleted, with no chat check
 * here, and suspends until handleDeleted returns.
 */
package ru.lorrolia.app.feature.groupchat

import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.data.realtime.GroupChatDeletedEvent

/** Outlined `collect` collector for `groupDeleted`. */
internal class GroupChatDeletedCollector(
    private val viewModel: GroupChatViewModel,
) : FlowCollector<GroupChatDeletedEvent> {
    override suspend fun emit(value: GroupChatDeletedEvent) {
        viewModel.handleDeleted(value)
    }
}
