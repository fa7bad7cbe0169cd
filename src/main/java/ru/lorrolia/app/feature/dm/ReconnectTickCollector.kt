/*
 * Each reconnect tick triggers emitDeliveredSync for the current peer, then softCatchUp.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal class ReconnectTickCollector(
    private val client: LorroliaRealtimeClient,
    private val vm: DmChatViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The peer id is read from state on every tick, not fixed at construction.
        client.emitDeliveredSync(vm._state.value.peer.peerId)
        vm.softCatchUp()
    }
}
