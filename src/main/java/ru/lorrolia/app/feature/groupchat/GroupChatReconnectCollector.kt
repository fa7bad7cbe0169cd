/*
 * After each reconnect tick, sets this view model's chat as the client's active group chat again.
 * The call is skipped when the client already reports that chat as active.
 */
package ru.lorrolia.app.feature.groupchat

import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

/** Outlined `collect` collector for `reconnectTicks`. */
internal class GroupChatReconnectCollector(
    private val client: LorroliaRealtimeClient,
    private val viewModel: GroupChatViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (client.activeGroupChatId() != viewModel.chatId) {
            client.setActiveGroupChat(viewModel.chatId)
        }
    }
}
