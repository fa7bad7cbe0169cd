/*
 * Binds one GroupChatViewModel into a Float-taking function that passes the seek fraction to
 * onVoicePreviewSeek as given. No clamping or range check happens here.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class OnVoicePreviewSeekRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(1, groupChatViewModel, GroupChatViewModel::class.java, "onVoicePreviewSeek", "onVoicePreviewSeek(F)V", 0),
    kotlin.jvm.functions.Function1<Float, Any?> {
    override fun invoke(fraction: Float) {
        (receiver as GroupChatViewModel).onVoicePreviewSeek(fraction)
    }
}
