/*
 * Boolean function value that hands the permission grant result straight to the voice view model's
 * onPermissionResult.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceOnPermissionResult(private val viewModel: AdvancedVoiceTopicViewModel) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) = viewModel.onPermissionResult(granted)
}
