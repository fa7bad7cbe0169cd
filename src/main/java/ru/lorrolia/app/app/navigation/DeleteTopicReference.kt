/*
 * Exposes one AdvancedTopicsViewModel as a callback that takes the GroupChatTopicUi to delete.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.data.groupchat.GroupChatTopicUi
import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel

// Cached bound method reference to AdvancedTopicsViewModel.deleteTopic(GroupChatTopicUi): Unit
internal class DeleteTopicReference(
    private val receiver: AdvancedTopicsViewModel,
) : Function1<GroupChatTopicUi, Unit> {
    /**
     * The same topic object the caller holds is passed on as a reference, not copied.
     */
    override fun invoke(p1: GroupChatTopicUi) {
        return receiver.deleteTopic(p1)
    }
}
