/*
 * Binds one GroupChatViewModel into a Boolean-taking function that hands the granted flag to
 * onVoicePermissionResult. Both true and false are passed on unchanged.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class OnVoicePermissionResultRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(1, groupChatViewModel, GroupChatViewModel::class.java, "onVoicePermissionResult", "onVoicePermissionResult(Z)V", 0),
    kotlin.jvm.functions.Function1<Boolean, Any?> {
    override fun invoke(granted: Boolean) {
        (receiver as GroupChatViewModel).onVoicePermissionResult(granted)
    }
}
