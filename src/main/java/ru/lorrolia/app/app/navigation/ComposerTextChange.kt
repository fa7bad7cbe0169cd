/*
 * Passes each composer text string unchanged to onComposerTextChange on the held DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class ComposerTextChange(private val viewModel: DmChatViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.onComposerTextChange(text)
}
