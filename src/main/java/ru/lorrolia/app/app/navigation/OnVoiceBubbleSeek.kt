/*
 * Forwards a message id and a Float position to onVoiceBubbleSeek without clamping or checking its
 * range.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class OnVoiceBubbleSeek(
    private val viewModel: DmChatViewModel
) : (String, Float) -> Unit {
    override fun invoke(messageId: String, position: Float) = viewModel.onVoiceBubbleSeek(messageId, position)
}
