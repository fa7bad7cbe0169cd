/*
 * Suspend callable that returns the voice view model's collectVideoQualityDiagText result to its
 * caller unchanged.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceCollectVideoQualityDiagText(private val voiceVm: AdvancedVoiceTopicViewModel) {
    suspend operator fun invoke(): String = voiceVm.collectVideoQualityDiagText()
}
