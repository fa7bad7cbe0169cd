/*
 * Exposes one AdvancedTopicsViewModel as a three-argument callback for renaming a topic.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.data.groupchat.GroupChatTopicUi
import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel

// Cached bound method reference to AdvancedTopicsViewModel.renameTopic(GroupChatTopicUi, String, String?): Unit
internal class RenameTopicReference(
    private val receiver: AdvancedTopicsViewModel,
) : Function3<GroupChatTopicUi, String, String?, Unit> {
    /**
     * Order matters: the topic comes first, then the non-null String, then the nullable String,
     * and all three pass through unchanged.
     */
    override fun invoke(
        p1: GroupChatTopicUi,
        p2: String,
        p3: String?,
    ) {
        return receiver.renameTopic(p1, p2, p3)
    }
}
