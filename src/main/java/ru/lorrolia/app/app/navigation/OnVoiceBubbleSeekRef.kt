/*
 * Binds one GroupChatViewModel into a function that passes a nullable String id and a Float
 * fraction to onVoiceBubbleSeek. The fraction is not clamped or checked here.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class OnVoiceBubbleSeekRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(2, groupChatViewModel, GroupChatViewModel::class.java, "onVoiceBubbleSeek", "onVoiceBubbleSeek(Ljava/lang/String;F)V", 0),
    kotlin.jvm.functions.Function2<String?, Float, Any?> {
    override fun invoke(id: String?, fraction: Float) {
        (receiver as GroupChatViewModel).onVoiceBubbleSeek(id, fraction)
    }
}
