package ru.lorrolia.app.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.data.realtime.GroupDialogsRealtimePatch
import ru.lorrolia.app.feature.channels.ChannelManageScreen
import ru.lorrolia.app.feature.channels.ChannelScreen
import ru.lorrolia.app.feature.channels.DiscoverScreen
import ru.lorrolia.app.feature.dm.DmImageViewerSource
import ru.lorrolia.app.feature.dm.DmImageViewerState
import ru.lorrolia.app.feature.groupchat.GroupChatViewModel
import ru.lorrolia.app.feature.messages.ChatMediaScreen

private fun emitDialogsPatch(
    scope: AnimatedContentScope,
    application: LorroliaApplication,
    patch: GroupDialogsRealtimePatch,
) {
    // Any exception from emitting the patch is swallowed, so a failed local update never reaches
    // the caller.
    runCatching { application.groupChatRealtimeCoordinator.emitLocalDialogsPatch(patch) }
}

private fun NavHostController.goBackFromGroup() { popBackStackOnce() }

private fun NavHostController.openUserProfile(userId: String) {
    navigate(LorroliaDestination.UserProfile(userId))
}

private fun NavHostController.openGroupInfo(chat: LorroliaDestination.GroupChat) {
    navigate(LorroliaDestination.GroupInfo(chat.groupId, chat.title))
}

private fun GroupChatViewModel.loadOlderMessages(anchorMessageId: String, prefetch: Int) {
    onLoadOlder(anchorMessageId, prefetch)
}

private fun GroupChatViewModel.openImageViewer(viewer: DmImageViewerState) {
    when (val source = viewer.source) {
        is DmImageViewerSource.Plaintext ->
            openImageViewer(
                messageId = viewer.messageId,
                storageKey = source.storageKey,
                displayName = viewer.displayName,
            )
        // Only plaintext images are opened in the viewer.
        is DmImageViewerSource.E2ee -> Unit
    }
}

@Composable
private fun discoverDestination(
    application: LorroliaApplication,
    navController: NavHostController,
    scope: AnimatedContentScope,
      entry: NavBackStackEntry,
) {
    val destination = entry.toRoute<LorroliaDestination.Discover>()
    DiscoverScreen(
        initialTab = destination.start,
        rest = application.rest,
        imageLoader = application.imageLoader,
        onBack = navController::goBackFromDiscover,
        onOpenChannel = navController::openChannel,
        onOpenPublicGroup = navController::openGroupChat,
    )
}

private fun NavHostController.goBackFromDiscover() { popBackStackOnce() }

private fun NavHostController.openChannel(channelId: String, title: String) {
    navigate(LorroliaDestination.Channel(channelId = channelId, title = title))
}

private fun NavHostController.openGroupChat(chatId: String, title: String, allowTopics: Boolean) {
    // A blank chat id opens nothing.
    if (chatId.isNotBlank()) {
        navigate(
            if (allowTopics) {
                LorroliaDestination.AdvancedChatTopics(chatId, title)
            } else {
                LorroliaDestination.GroupChat(groupId = chatId, title = title)
            },
        )
    }
}

@Composable
private fun channelDestination(
    user: AuthUser?,
    systemBack: () -> Unit,
    application: LorroliaApplication,
    navController: NavHostController,
    scope: AnimatedContentScope,
      entry: NavBackStackEntry,
) {
    // Reads the typed route arguments stored in this back stack entry.
    val destination = entry.toRoute<LorroliaDestination.Channel>()
    // Without a signed-in user the screen is never drawn: a back action is scheduled once for this
    // entry and composition returns early.
    val userId = user?.userInternalId ?: run {
        LaunchedEffect(Unit) { systemBack() }
        return@channelDestination
    }
    ChannelScreen(
        rest = application.rest,
        realtimeClient = runCatching { application.realtimeClient }.getOrNull(),
        plaintextUploads = application.plaintextUploads,
        imageLoader = application.imageLoader,
        channelId = destination.channelId,
        title = destination.title,
        myUserId = userId,
        onBack = navController::goBackFromChannel,
        onOpenAuthor = navController::openUserProfileFromChannel,
        onManageChannel = { navController.openChannelManage(destination) },
    )
}

private fun NavHostController.goBackFromChannel() { popBackStackOnce() }

private fun NavHostController.openUserProfileFromChannel(userId: String) {
    navigate(LorroliaDestination.UserProfile(userId))
}

private fun NavHostController.openChannelManage(channel: LorroliaDestination.Channel) {
    navigate(LorroliaDestination.ChannelManage(channelId = channel.channelId))
}

@Composable
private fun channelManageDestination(
    application: LorroliaApplication,
    navController: NavHostController,
    scope: AnimatedContentScope,
      entry: NavBackStackEntry,
) {
    val destination = entry.toRoute<LorroliaDestination.ChannelManage>()
    ChannelManageScreen(
        rest = application.rest,
        plaintextUploads = application.plaintextUploads,
        imageLoader = application.imageLoader,
        channelId = destination.channelId,
        onBack = navController::goBackFromChannelManage,
        onChannelDeleted = navController::popToDialogs,
        onOpenChannelMember = navController::openUserProfileFromChannelManage,
    )
}

private fun NavHostController.goBackFromChannelManage() { popBackStackOnce() }

private fun NavHostController.popToDialogs() {
    // Pops down to Dialogs but keeps it on top (inclusive = false), so deleting a channel also
    // leaves its manage and channel screens. If Dialogs is not on the back stack, nothing is
    // popped.
    popBackStack(LorroliaDestination.Dialogs, inclusive = false)
}

private fun NavHostController.openUserProfileFromChannelManage(userId: String) {
    navigate(LorroliaDestination.UserProfile(userId))
}

@Composable
private fun chatMediaDestination(
    application: LorroliaApplication,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val destination = entry.toRoute<LorroliaDestination.ChatMedia>()
    ChatMediaScreen(
        rest = application.rest,
        imageLoader = application.imageLoader,
        pathAndQuery = "group-chats/${destination.chatId}/messages?limit=100",
        title = destination.title,
        onBack = navController::goBackFromChatMedia,
    )
}

private fun NavHostController.goBackFromChatMedia() { popBackStackOnce() }
