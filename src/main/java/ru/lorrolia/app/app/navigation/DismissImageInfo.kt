/*
 * Function object that forwards each call to dismissImageInfo on its view model.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class DismissImageInfo(private val viewModel: DmChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissImageInfo()
}
