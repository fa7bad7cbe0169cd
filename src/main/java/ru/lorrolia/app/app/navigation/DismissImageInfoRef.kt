/*
 * Binds one GroupChatViewModel into a no-argument function. Each call runs dismissImageInfo on
 * that same instance and returns Unit.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class DismissImageInfoRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(0, groupChatViewModel, GroupChatViewModel::class.java, "dismissImageInfo", "dismissImageInfo()V", 0),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (receiver as GroupChatViewModel).dismissImageInfo()
    }
}
