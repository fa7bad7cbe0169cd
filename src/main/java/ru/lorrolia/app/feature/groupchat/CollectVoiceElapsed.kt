/*
 * On each elapsed-time tick, reads the recorder's current phase and republishes the voice composer
 * only when that phase is Recording, Preparing or Finalizing.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecorderPhase

internal suspend fun GroupChatViewModel.collectVoiceElapsed(rec: VoiceRecorder) {
  rec.elapsedMs.collect {
    val p = rec.phase.value
    if (p is VoiceRecorderPhase.Recording || p is VoiceRecorderPhase.Preparing ||
      p is VoiceRecorderPhase.Finalizing
    ) {
      publishVoiceComposer(p)
    }
  }
}
