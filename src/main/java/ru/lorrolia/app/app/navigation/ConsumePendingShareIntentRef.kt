/*
 * Binds one GroupChatViewModel into a no-argument function. Each call runs
 * consumePendingShareIntent on that instance and returns whatever Intent it yields, including
 * null, without changing it.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class ConsumePendingShareIntentRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(0, groupChatViewModel, GroupChatViewModel::class.java, "consumePendingShareIntent", "consumePendingShareIntent()Landroid/content/Intent;", 0),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke(): android.content.Intent? {
        return (receiver as GroupChatViewModel).consumePendingShareIntent()
    }
}
