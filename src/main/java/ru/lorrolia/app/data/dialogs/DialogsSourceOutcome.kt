/*
 * Result of a dialog-list load, either display items or a failure.
 */
package ru.lorrolia.app.data.dialogs

import ru.lorrolia.app.feature.dialogs.DialogListItem

sealed interface DialogsSourceOutcome {
    data class Success(
        val items: List<DialogListItem>,
        val rawDmDialogs: List<DmDialogDto>? = null,
    ) : DialogsSourceOutcome

    /**
     * Built with no arguments, it flags neither connectivity nor a status category.
     */
    data class Failure(
        val connectivity: Boolean = false,
        val statusCategory: String? = null,
    ) : DialogsSourceOutcome
}
