/*
 * Binds one GroupChatViewModel into a no-argument function. Each call runs onVoicePreviewPlayPause
 * on the same bound instance, so every call reaches it.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class OnVoicePreviewPlayPauseRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(0, groupChatViewModel, GroupChatViewModel::class.java, "onVoicePreviewPlayPause", "onVoicePreviewPlayPause()V", 0),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (receiver as GroupChatViewModel).onVoicePreviewPlayPause()
    }
}
