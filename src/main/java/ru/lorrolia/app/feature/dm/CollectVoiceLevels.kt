/*
 * Collects live level lists, handing each to a collector that republishes the voice composer.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.voice.VoiceRecorder

internal suspend fun DmChatViewModel.collectVoiceLevels(recorder: VoiceRecorder) {
    recorder.liveLevels.collect(CollectVoiceLevelsCollector(recorder, this))
}
