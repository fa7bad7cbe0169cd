/*
 * Long-press action that stores the row's message in actionsMessage; the cast throws if the row
 * isn't a message.
 */
package ru.lorrolia.app.feature.dm

import androidx.compose.runtime.MutableState

internal class DmChatOpenActions(
    private val item: DmChatListItem,
    private val actionsMessage: MutableState<DmMessageUiModel?>,
) : () -> Unit {
    override fun invoke() {
        actionsMessage.value = (item as DmChatListItem.Message).message
    }
}
