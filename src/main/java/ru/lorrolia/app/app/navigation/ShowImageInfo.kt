/*
 * Forwards each invocation to showImageInfo on the wrapped DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class ShowImageInfo(private val viewModel: DmChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.showImageInfo()
}
