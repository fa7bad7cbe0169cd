package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecorderPhase

/** Live-таймер записи: на каждый тик заново публикует текущую фазу рекордера. */
internal class VoiceTickCollector(
    private val recorder: VoiceRecorder,
    private val vm: DmChatViewModel,
) : FlowCollector<Long> {
    /**
     * The tick value is unused; only the phase read at tick time matters.
     */
    override suspend fun emit(tick: Long) {
        // Таймер/индикатор обновляем только во время записи/подготовки/сборки.
        val p = recorder.phase.value
        // Other phases are left to VoicePhaseCollector, so ticks never republish them.
        if (p is VoiceRecorderPhase.Recording ||
            p is VoiceRecorderPhase.Preparing ||
            p is VoiceRecorderPhase.Finalizing
        ) {
            vm.publishVoiceComposer(p)
        }
    }
}
