/*
 * Binds one GroupChatViewModel into a no-argument function. Every call runs onVoiceLockedStop on
 * that bound instance and yields Unit to the caller.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class OnVoiceLockedStopRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(0, groupChatViewModel, GroupChatViewModel::class.java, "onVoiceLockedStop", "onVoiceLockedStop()V", 0),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (receiver as GroupChatViewModel).onVoiceLockedStop()
    }
}
