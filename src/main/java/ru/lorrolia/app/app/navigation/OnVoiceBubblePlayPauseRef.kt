/*
 * Binds one GroupChatViewModel into a function that passes a nullable String id and a nullable
 * Long position straight to onVoiceBubblePlayPause. No null check happens here.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class OnVoiceBubblePlayPauseRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(2, groupChatViewModel, GroupChatViewModel::class.java, "onVoiceBubblePlayPause", "onVoiceBubblePlayPause(Ljava/lang/String;Ljava/lang/Long;)V", 0),
    kotlin.jvm.functions.Function2<String?, Long?, Any?> {
    override fun invoke(id: String?, position: Long?) {
        (receiver as GroupChatViewModel).onVoiceBubblePlayPause(id, position)
    }
}
