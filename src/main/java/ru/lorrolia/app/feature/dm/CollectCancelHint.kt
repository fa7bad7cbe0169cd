/*
 * Collects the recorder's cancel-hint flow until cancelled, republishing the voice composer on
 * each value.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.voice.VoiceRecorder

internal suspend fun DmChatViewModel.collectCancelHint(recorder: VoiceRecorder) {
    recorder.cancelHint.collect(CollectCancelHintCollector(recorder, this))
}
