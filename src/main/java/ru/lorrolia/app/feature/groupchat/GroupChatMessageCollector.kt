/*
 * Passes an incoming group message to ingestIncoming only when belongsToThisChat accepts it, and
 * notes the acceptance on the client first. A rejected event is counted on the client as ignored
 * and logged with the incoming and expected chat and topic ids, so a mismatch can be traced.
 */
package ru.lorrolia.app.feature.groupchat

import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.core.debug.GroupChatDiag
import ru.lorrolia.app.data.groupchat.GroupChatMapper
import ru.lorrolia.app.data.groupchat.GroupChatRealtimePolicy
import ru.lorrolia.app.data.realtime.GroupChatReceiveEvent
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

/** Outlined `collect` collector for `groupMessages`. */
internal class GroupChatMessageCollector(
    private val viewModel: GroupChatViewModel,
    private val client: LorroliaRealtimeClient,
) : FlowCollector<GroupChatReceiveEvent> {
    override suspend fun emit(value: GroupChatReceiveEvent) {
        val ev = value
        if (!viewModel.belongsToThisChat(ev)) {
            client.noteMessageIgnored("wrong_chat_or_topic")
            // The incoming chat and topic ids are normalized before they are compared in the log,
            // so chatMatches and topicMatches reflect normalized values, while incomingTopicId
            // shows the raw topic.
            val incomingChat = GroupChatMapper.normalizeId(ev.chatId)
            val expectedChat = viewModel.chatId
            val incomingTopic = GroupChatRealtimePolicy.normalizeTopicId(ev.topicId)
            val activeTopic = viewModel.activeTopicId
            GroupChatDiag.log(
                if (viewModel.isTopicMode) "ADV_TOPIC_MESSAGE_IGNORE" else "GC_MESSAGE_IGNORE",
                "reason=wrong_chat_or_topic incomingChatId=$incomingChat expectedChatId=$expectedChat chatMatches=${incomingChat == expectedChat} incomingTopicId=${ev.topicId ?: "<null>"} expectedTopicId=${activeTopic ?: "<null>"} topicMatches=${incomingTopic == activeTopic} normalizedIncomingTopic=${incomingTopic ?: "<null>"} isAdvanced=${viewModel.isTopicMode}",
            )
            return
        }
        // In topic mode an extra accept entry is logged, and GC_MESSAGE_ACCEPT is logged in both
        // modes.
        if (viewModel.isTopicMode) {
            GroupChatDiag.log(
                "ADV_TOPIC_MESSAGE_ACCEPT",
                "chatId=${viewModel.chatId} topicId=${viewModel.activeTopicId} messageId=${ev.message.id}",
            )
        }
        GroupChatDiag.log(
            "GC_MESSAGE_ACCEPT",
            "chatId=${viewModel.chatId} messageId=${ev.message.id} senderId=${ev.message.senderId}",
        )
        // The message id is recorded on the client before ingestIncoming runs, so it stays
        // recorded even if ingestion throws.
        client.noteMessageAccepted(ev.message.id)
        viewModel.ingestIncoming(ev.message)
    }
}
