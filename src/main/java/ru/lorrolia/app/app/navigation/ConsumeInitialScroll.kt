/*
 * Holds a DmChatViewModel and forwards every invocation to its consumeInitialScroll method.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class ConsumeInitialScroll(private val viewModel: DmChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.consumeInitialScroll()
}
