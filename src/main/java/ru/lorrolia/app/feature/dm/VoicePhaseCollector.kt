/*
 * Passes every recorder phase unfiltered to publishVoiceComposer; phase filtering happens only in
 * the tick-driven collector.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.voice.VoiceRecorderPhase

internal class VoicePhaseCollector(
    private val vm: DmChatViewModel,
) : FlowCollector<VoiceRecorderPhase> {
    override suspend fun emit(phase: VoiceRecorderPhase) {
        vm.publishVoiceComposer(phase)
    }
}
