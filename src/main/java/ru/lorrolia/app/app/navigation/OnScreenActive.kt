/*
 * Forwards the Boolean active flag, as received, to onScreenActive on the held DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class OnScreenActive(
    private val viewModel: DmChatViewModel
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) = viewModel.onScreenActive(active)
}
