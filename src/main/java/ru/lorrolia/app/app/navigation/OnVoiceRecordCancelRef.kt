/*
 * Binds one GroupChatViewModel into a no-argument function. Each call runs onVoiceRecordCancel on
 * that bound instance and returns Unit.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class OnVoiceRecordCancelRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(0, groupChatViewModel, GroupChatViewModel::class.java, "onVoiceRecordCancel", "onVoiceRecordCancel()V", 0),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (receiver as GroupChatViewModel).onVoiceRecordCancel()
    }
}
