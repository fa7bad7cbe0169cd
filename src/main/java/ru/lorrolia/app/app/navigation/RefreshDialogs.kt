/*
 * Calls refresh on the DialogsViewModel supplied at construction whenever it is invoked.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dialogs.DialogsViewModel

internal class RefreshDialogs(private val viewModel: DialogsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
