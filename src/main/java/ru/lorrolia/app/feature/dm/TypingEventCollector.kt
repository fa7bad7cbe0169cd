/*
 * Mirrors the current peer's typing events into the peerTyping state flag, and clears the flag
 * after 4.5 seconds without a fresh active event.
 */
package ru.lorrolia.app.feature.dm

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.realtime.ChatTypingEvent

internal class TypingEventCollector(
    private val vm: DmChatViewModel,
) : FlowCollector<ChatTypingEvent> {
    override suspend fun emit(event: ChatTypingEvent) {
        // Only events whose normalized sender id matches the current peer's id pass.
        if (DmMessageMapper.normalizeId(event.fromId) !=
            vm._state.value.peer.peerId
        ) return
        // Cancelling first restarts the countdown: active events at 0 s and 3 s clear the flag at
        // 7.5 s.
        vm.peerTypingTtlJob?.cancel()
        vm._state.update { it.copy(peerTyping = event.active) }
        if (event.active) {
            // Индикатор набора гаснет сам, если новых событий не пришло.
            vm.peerTypingTtlJob =
                vm.viewModelScope.launch {
                    delay(4_500L)
                    vm._state.update { it.copy(peerTyping = false) }
                }
        }
    }
}
