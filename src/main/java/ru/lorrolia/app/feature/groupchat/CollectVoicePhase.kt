/*
 * Republishes the voice composer for each recorder phase emitted, without filtering any phase.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.voice.VoiceRecorder

internal suspend fun GroupChatViewModel.collectVoicePhase(rec: VoiceRecorder) {
  rec.phase.collect { phase -> publishVoiceComposer(phase) }
}
