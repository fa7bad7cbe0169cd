/*
 * Binds one GroupChatViewModel into a Boolean-taking function that passes the flag unchanged to
 * onScreenActive. The class keeps no state of its own beyond the bound receiver.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class OnScreenActiveRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(1, groupChatViewModel, GroupChatViewModel::class.java, "onScreenActive", "onScreenActive(Z)V", 0),
    kotlin.jvm.functions.Function1<Boolean, Any?> {
    override fun invoke(active: Boolean) {
        (receiver as GroupChatViewModel).onScreenActive(active)
    }
}
