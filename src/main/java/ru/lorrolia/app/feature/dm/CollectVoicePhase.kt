/*
 * Forwards each emitted recorder phase to the view model's publishVoiceComposer.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.voice.VoiceRecorder

internal suspend fun DmChatViewModel.collectVoicePhase(recorder: VoiceRecorder) {
    recorder.phase.collect(VoicePhaseCollector(this))
}
