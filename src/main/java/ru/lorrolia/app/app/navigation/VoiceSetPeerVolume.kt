/*
 * Function of a public key and a percent that forwards both to setPeerVolume, unchanged and in
 * order.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceSetPeerVolume(private val viewModel: AdvancedVoiceTopicViewModel) : (String, Int) -> Unit {
    override fun invoke(publicKey: String, percent: Int) = viewModel.setPeerVolume(publicKey, percent)
}
