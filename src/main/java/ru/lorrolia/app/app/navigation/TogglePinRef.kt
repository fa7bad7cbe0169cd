/*
 * Binds one GroupChatViewModel into a one-argument function that passes each
 * GroupChatMessageUiModel to togglePin. The toggling itself happens in the view model, not here.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatMessageUiModel
import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class TogglePinRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(1, groupChatViewModel, GroupChatViewModel::class.java, "togglePin", "togglePin(Lru/lorrolia/app/feature/groupchat/GroupChatMessageUiModel;)V", 0),
    kotlin.jvm.functions.Function1<GroupChatMessageUiModel, Any?> {
    override fun invoke(message: GroupChatMessageUiModel) {
        (receiver as GroupChatViewModel).togglePin(message)
    }
}
