/*
 * Passes the message id and a nullable millisecond duration straight to onVoiceBubblePlayPause,
 * null included.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class OnVoiceBubblePlayPause(
    private val viewModel: DmChatViewModel
) : (String, Long?) -> Unit {
    override fun invoke(messageId: String, durationMs: Long?) = viewModel.onVoiceBubblePlayPause(messageId, durationMs)
}
