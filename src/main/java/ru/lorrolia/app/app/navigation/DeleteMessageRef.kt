/*
 * Binds one GroupChatViewModel into a one-argument function that passes each
 * GroupChatMessageUiModel it receives to deleteMessage. The arity 1 given to FunctionReferenceImpl
 * matches that single parameter.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatMessageUiModel
import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class DeleteMessageRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(1, groupChatViewModel, GroupChatViewModel::class.java, "deleteMessage", "deleteMessage(Lru/lorrolia/app/feature/groupchat/GroupChatMessageUiModel;)V", 0),
    kotlin.jvm.functions.Function1<GroupChatMessageUiModel, Any?> {
    override fun invoke(message: GroupChatMessageUiModel) {
        (receiver as GroupChatViewModel).deleteMessage(message)
    }
}
