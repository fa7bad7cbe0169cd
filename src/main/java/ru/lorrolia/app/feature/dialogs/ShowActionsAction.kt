/*
 * Click handler that puts its item into the shared actions state, so anything reading that state
 * sees this dialog.
 */
package ru.lorrolia.app.feature.dialogs

import androidx.compose.runtime.MutableState

internal class ShowActionsAction(
    private val item: DialogListItem,
    private val actionsItem: MutableState<DialogListItem?>,
) : () -> Unit {

    override fun invoke() {
        actionsItem.value = item
    }
}
