/*
 * Forwards a group-updated event's message and topic id to handleUpdated, but only when the
 * event's chat id, after GroupChatMapper normalizes it, equals this view model's chatId. Updates
 * for any other chat are dropped without logging.
 */
package ru.lorrolia.app.feature.groupchat

import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.data.groupchat.GroupChatMapper
import ru.lorrolia.app.data.realtime.GroupChatReceiveEvent

/** Outlined `collect` collector for `groupUpdated`. */
internal class GroupChatUpdatedCollector(
    private val viewModel: GroupChatViewModel,
) : FlowCollector<GroupChatReceiveEvent> {
    override suspend fun emit(value: GroupChatReceiveEvent) {
        val ev = value
        if (GroupChatMapper.normalizeId(ev.chatId) != viewModel.chatId) return
        viewModel.handleUpdated(ev.message, ev.topicId)
    }
}
