/*
 * Binds one GroupChatViewModel into a Boolean-taking function that relays the show flag to
 * onVoiceCancelHint. Repeated values are passed on each time.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class OnVoiceCancelHintRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(1, groupChatViewModel, GroupChatViewModel::class.java, "onVoiceCancelHint", "onVoiceCancelHint(Z)V", 0),
    kotlin.jvm.functions.Function1<Boolean, Any?> {
    override fun invoke(show: Boolean) {
        (receiver as GroupChatViewModel).onVoiceCancelHint(show)
    }
}
