/*
 * Function object that writes the given group chat message into the shared actionsMessage state,
 * replacing any previous value.
 */
package ru.lorrolia.app.feature.groupchat

import androidx.compose.runtime.MutableState

private class GroupChatActionsMessageSetter(
    private val actionsMessage: MutableState<GroupChatMessageUiModel?>,
) : (GroupChatMessageUiModel) -> Unit {

    override fun invoke(it: GroupChatMessageUiModel) {
        actionsMessage.value = it
    }
}
