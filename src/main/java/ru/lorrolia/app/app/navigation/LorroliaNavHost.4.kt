package ru.lorrolia.app.app.navigation

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.feature.advanced.AdvancedTopicsScreen
import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel
import ru.lorrolia.app.feature.dm.DmChatViewModel

private fun ignoreDmPreview(peerId: String, preview: String, extra: String?) {}

private fun startDmCall(app: LorroliaApplication, user: AuthUser, entry: LorroliaDestination.DmChat) {
    // When no call manager exists for this user, nothing is started.
    app.dmCallManager(user.userInternalId)?.start(
        entry.peerId,
        entry.peerTitle.ifBlank { entry.peerId },
        entry.peerAvatarKey.ifBlank { null },
    )
}

private fun invokeIfEnabled(fn: () -> Unit, enabled: Boolean) {
    if (enabled) fn()
}

private fun goBack(navController: NavHostController) {
    navController.popBackStackOnce()
}

private fun openUserProfile(navController: NavHostController, entry: LorroliaDestination.DmChat) {
    navController.navigate(LorroliaDestination.UserProfile(entry.peerId))
}

private fun DmChatViewModel.loadOlderMessages(
    before: String,
    limit: Int,
) {
    loadOlder(before, limit)
}

private fun DmChatViewModel.ensureMedia(mediaId: String) {
    ensureE2eeMedia(mediaId)
}

private fun openHistoryTransfer(navController: NavHostController) {
    navController.navigate(LorroliaDestination.HistoryTransfer)
}

private fun requestAudioThenRun(
    app: LorroliaApplication,
    onGranted: () -> Unit,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // If RECORD_AUDIO is already granted, the action runs at once with no prompt.
    if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        onGranted()
    } else {
        // The result of this request arrives in the launcher's callback; onGranted is not run here
        // when permission is missing.
        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

private fun NavGraphBuilder.advancedChatTopicsEntry(
    user: AuthUser?,
    onSessionExpired: () -> Unit,
    app: LorroliaApplication,
    navController: NavHostController,
) {
    composable<LorroliaDestination.AdvancedChatTopics> { entry ->
        val dest = entry.toRoute<LorroliaDestination.AdvancedChatTopics>()
        // Without a signed-in user, no ViewModel is built. LaunchedEffect(Unit) reports the
        // expired session once while this entry stays composed, not on every recomposition.
        if (user == null) {
            LaunchedEffect(Unit) {
                onSessionExpired()
            }
            return@composable
        }
        // The key includes groupId, so each group's topic list gets its own ViewModel instance.
        val vm: AdvancedTopicsViewModel = viewModel(
            key = "adv_topics_${dest.groupId}",
            factory = AdvancedTopicsViewModel.Factory(
                dest.groupId,
                dest.title,
                dest.avatarKey.takeIf { it.isNotBlank() },
                app.groupChatRepository,
                runCatching { app.realtimeClient }.getOrNull(),
                onSessionExpired,
            ),
        )
        // Collection pauses while the lifecycle is below STARTED.
        val state by vm.state.collectAsStateWithLifecycle()
        // Text topics open GroupChat with the topic title as the screen title, while channelTitle
        // keeps the group's title.
        AdvancedTopicsScreen(
            state = state,
            imageLoader = app.imageLoader,
            myUserId = user.userInternalId,
            onBack = { navController.popBackStackOnce() },
            onOpenCreateTopic = vm::openCreateTopic,
            onSearchClear = vm::clearSearchState,
            onSearchChange = vm::setSearch,
            onOpenTopic = { topic ->
                navController.navigate(
                    LorroliaDestination.GroupChat(
                        groupId = dest.groupId,
                        title = topic.title,
                        avatarKey = dest.avatarKey,
                        topicId = topic.id,
                        topicTitle = topic.title,
                        channelTitle = dest.title,
                        channelWriteMode = topic.writeMode,
                    ),
                )
            },
            onOpenVoiceTopic = { topic ->
                navController.navigate(
                    LorroliaDestination.AdvancedVoiceTopic(
                        groupId = dest.groupId,
                        topicId = topic.id,
                        topicTitle = topic.title,
                        channelTitle = dest.title,
                    ),
                )
            },
            onCloseDialog = vm::closeDialog,
            onDismissEmoji = vm::dismissEmoji,
            onDraftTitleChange = vm::setDraftTitle,
            onDraftWriteModeChange = vm::setDraftWriteMode,
            onSaveTopic = vm::saveTopicEdit,
            onHideTopic = vm::hideTopic,
            onJoinTopic = vm::joinTopic,
            onCreateTopic = vm::createTopicForm,
            onOpenInfo = { navController.navigate(LorroliaDestination.GroupInfo(dest.groupId, dest.title)) },
        )
    }
}
