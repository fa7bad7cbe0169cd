/*
 * Function that takes a nullable consent Intent and passes it, even when null, to
 * toggleScreenShare, so it fits the (Intent?) -> Unit type.
 */
package ru.lorrolia.app.app.navigation

import android.content.Intent

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceToggleScreenShare(private val viewModel: AdvancedVoiceTopicViewModel) : (Intent?) -> Unit {
    // The Boolean result of toggleScreenShare is dropped.
    override fun invoke(consent: Intent?) {
        viewModel.toggleScreenShare(consent)
    }
}
