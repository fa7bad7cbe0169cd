/*
 * Binds one GroupChatViewModel into a two-argument function that hands a message and a
 * ForwardTarget to forward. The arity 2 and the signature string both describe that pair.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatMessageUiModel
import ru.lorrolia.app.feature.groupchat.GroupChatViewModel
import ru.lorrolia.app.feature.messages.ForwardTarget

internal class ForwardRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(2, groupChatViewModel, GroupChatViewModel::class.java, "forward", "forward(Lru/lorrolia/app/feature/groupchat/GroupChatMessageUiModel;Lru/lorrolia/app/feature/messages/ForwardTarget;)V", 0),
    kotlin.jvm.functions.Function2<GroupChatMessageUiModel, ForwardTarget, Any?> {
    /**
     * Arguments keep their order, with the message first and the target second, and reach the view
     * model unchanged.
     */
    override fun invoke(message: GroupChatMessageUiModel, target: ForwardTarget) {
        (receiver as GroupChatViewModel).forward(message, target)
    }
}
