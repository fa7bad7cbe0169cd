/*
 * Forwards every no-argument call to unpinCurrent on the held DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class UnpinCurrent(
    private val viewModel: DmChatViewModel
) : () -> Unit {
    override fun invoke() = viewModel.unpinCurrent()
}
