/*
 * Function that takes a nullable opaqueKey and passes it to reportWatchedShare, including null.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceReportWatchedShare(private val viewModel: AdvancedVoiceTopicViewModel) : (String?) -> Unit {
    override fun invoke(opaqueKey: String?) = viewModel.reportWatchedShare(opaqueKey)
}
