/*
 * Forwards a Float position to onVoicePreviewSeek without clamping or checking its range.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class OnVoicePreviewSeek(
    private val viewModel: DmChatViewModel
) : (Float) -> Unit {
    override fun invoke(position: Float) = viewModel.onVoicePreviewSeek(position)
}
