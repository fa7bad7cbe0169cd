/*
 * Binds one GroupChatViewModel into a no-argument function. Every call runs shareViewerImage on
 * that bound instance and yields Unit.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class ShareViewerImageRef(groupChatViewModel: GroupChatViewModel) :
    FunctionReferenceImpl(0, groupChatViewModel, GroupChatViewModel::class.java, "shareViewerImage", "shareViewerImage()V", 0),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (receiver as GroupChatViewModel).shareViewerImage()
    }
}
