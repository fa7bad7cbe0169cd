/*
 * Binds one GroupChatViewModel into a two-argument function that sends a message and a non-null
 * reaction String, in that order, to toggleReaction on the bound instance.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatMessageUiModel
import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class ToggleReactionRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(2, groupChatViewModel, GroupChatViewModel::class.java, "toggleReaction", "toggleReaction(Lru/lorrolia/app/feature/groupchat/GroupChatMessageUiModel;Ljava/lang/String;)V", 0),
    kotlin.jvm.functions.Function2<GroupChatMessageUiModel, String, Any?> {
    override fun invoke(message: GroupChatMessageUiModel, reaction: String) {
        (receiver as GroupChatViewModel).toggleReaction(message, reaction)
    }
}
