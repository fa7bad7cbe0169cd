package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dialogs.DialogsCategory
import ru.lorrolia.app.feature.dialogs.DialogsViewModel

/** Forwards a category selection to the dialogs view model. */
internal class OnCategorySelected(
    private val viewModel: DialogsViewModel
) : (DialogsCategory) -> Unit {
    /**
     * Expression body compiles only while onCategorySelected returns Unit, matching the function
     * type.
     */
    override fun invoke(category: DialogsCategory) = viewModel.onCategorySelected(category)
}
