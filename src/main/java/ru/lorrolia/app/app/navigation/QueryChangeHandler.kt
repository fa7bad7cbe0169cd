/*
 * Forwards each search query string to the dialogs view model as a one-argument callback.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dialogs.DialogsViewModel

internal class QueryChangeHandler(private val viewModel: DialogsViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onQueryChange(query)
    }
}
