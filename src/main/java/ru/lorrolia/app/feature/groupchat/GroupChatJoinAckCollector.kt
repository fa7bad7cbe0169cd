/*
 * Reacts to join acknowledgements by calling softCatchUp on the view model. It acts only on an Ok
 * ack whose chatId equals the view model's chatId, and only while the client still reports that
 * chat as its active group chat. Before the catch-up it logs the ack's generation and a client
 * diagnostic snapshot.
 */
package ru.lorrolia.app.feature.groupchat

import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.core.debug.GroupChatDiag
import ru.lorrolia.app.data.realtime.GroupChatJoinAckResult
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

/** Outlined `collect` collector for `groupJoinAcks`. */
internal class GroupChatJoinAckCollector(
    private val viewModel: GroupChatViewModel,
    private val client: LorroliaRealtimeClient,
) : FlowCollector<GroupChatJoinAckResult> {
    override suspend fun emit(value: GroupChatJoinAckResult) {
        val ack = value
        if (ack !is GroupChatJoinAckResult.Ok) return
        if (ack.chatId != viewModel.chatId) return
        if (client.activeGroupChatId() != viewModel.chatId) return
        GroupChatDiag.log(
            "GC_POST_JOIN_CATCHUP",
            "chatId=${viewModel.chatId} gen=${ack.generation} ${client.diagnosticSnapshot()}",
        )
        viewModel.softCatchUp()
    }
}
