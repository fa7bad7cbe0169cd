/*
 * Delegates each call to consumeScrollAnchor on the DmChatViewModel given at construction.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class ConsumeScrollAnchor(private val viewModel: DmChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.consumeScrollAnchor()
}
