/*
 * Forwards every no-argument call to consumeFollowBottom on the held DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class ConsumeFollowBottom(
    private val viewModel: DmChatViewModel
) : () -> Unit {
    override fun invoke() = viewModel.consumeFollowBottom()
}
