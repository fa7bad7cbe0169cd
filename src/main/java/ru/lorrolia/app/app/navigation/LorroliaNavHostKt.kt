/*
 * Builds the dialogs list destination: it creates the DialogsViewModel from application-level
 * repositories and realtime streams, hands its collected state and callbacks to DialogsScreen, and
 * turns screen events into navigation calls. Method references on the view model handle search,
 * filters and network prompts. The private helpers below each call controller.navigate with one
 * LorroliaDestination, and onDialogClick picks that destination from the dialog's kind.
 */
package ru.lorrolia.app.app.navigation

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import ru.lorrolia.app.BuildConfig
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.DialogListItem
import ru.lorrolia.app.feature.dialogs.DialogsScreen
import ru.lorrolia.app.feature.dialogs.DialogsViewModel

// Dialogs destination: wires the DialogsViewModel to its screen and the navigation
// handlers for each dialog action.
@Composable
private fun DialogsDestination(
    application: LorroliaApplication,
    user: AuthUser?,
    onRetry: () -> Unit,
    controller: NavHostController,
    onNewChat: () -> Unit,
) {
    // Keyed on Unit, so this runs once each time the destination enters composition, not on
    // recomposition; the log call is compiled in only for debug builds.
    LaunchedEffect(Unit) {
        if (BuildConfig.DEBUG) {
            Log.d("DebugAuthFlow", "[DebugAuthFlow] Dialogs destination entered")
        }
    }
    // viewModel() calls the factory only when no instance exists for this owner yet, so user,
    // onRetry and the stream values are read at first creation; later changes to them do not
    // rebuild the view model.
    val vm: DialogsViewModel = viewModel(
        factory = DialogsViewModel.Factory(
            dialogsRepository = application.dialogsRepository,
            currentAccountId = user?.userInternalId,
            peekE2ee = { application.peekE2eeRepositoryOrNull() },
            e2eeRuntimeReady = application.e2eeRuntimeReady,
            onRetryBootstrap = onRetry,
            // Realtime streams are only touched for a signed-in user.
            dialogsPatchEvents = if (user != null) {
                // If reading the stream property throws, runCatching turns the failure into null,
                // so the list still opens, just without live patches from this source.
                runCatching { application.realtimeCoordinator.dialogsPatches }.getOrNull()
            } else {
                null
            },
            groupDialogsPatchEvents = if (user != null) {
                runCatching { application.groupChatRealtimeCoordinator.dialogsPatches }.getOrNull()
            } else {
                null
            },
            dialogRailActivity = if (user != null) {
                runCatching { application.realtimeClient.railActivity }.getOrNull()
            } else {
                null
            },
        ),
    )
    // Collection pauses while the lifecycle is below STARTED and resumes afterwards, so no state
    // updates are gathered while the screen is in the background.
    val uiStateRaw = vm.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) {
        // The identity hash tells apart separate view model instances in the breadcrumb trail, for
        // example after the destination is recreated.
        AppRuntimeAuditLog.breadcrumb("dialogs_vm_created id=${System.identityHashCode(vm)}")
    }
    LaunchedEffect(Unit) {
        application.syncDiagnosticsRecorder.record("viewmodel_created", "Dialogs UI state subscribed")
    }
    val state = dialogsUiStateOf(uiStateRaw)
    // Each callback is wrapped in remember keyed on vm or controller, so the same lambda instance
    // is passed on every recomposition until that key changes.
    DialogsScreen(
        state = state,
        imageLoader = application.imageLoader,
        onSearchQueryChange = remember(vm) { vm::updateSearchQuery },
        onFilterSelected = remember(vm) { vm::selectFilter },
        onNetworkContinueCached = remember(vm) { vm::continueWithCachedDialogs },
        onNetworkDismissMessage = remember(vm) { vm::dismissNetworkWarning },
        onDialogClick = remember(controller) { { item -> onDialogClick(controller, item) } },
        onPeopleNearby = onNewChat,
        onOpenPeopleRequests = remember(controller) { { id: Int -> openPeople(controller, id) } },
        onGlobalSearchNavigate = remember(controller) { { start: String -> openDiscover(controller, start) } },
        onOpenUserProfile = remember(controller) { { id: String -> openUserProfile(controller, id) } },
        showMusicTab = user != null && (user.isPremium || user.level == "2"),
        onSettingsClick = remember(controller) { { openSettings(controller) } },
        onMusicClick = remember(controller) { { openMusic(controller) } },
        showOpenSimPlayer = user?.level == "premium",
        player = application.imageLoader,
        rest = application.rest,
        currentAccountId = user?.userInternalId.orEmpty(),
        events = vm.events,
    )
}

/**
 * Maps a tapped item to its chat screen; a null avatarKey is passed as an empty string, and
 * channel destinations take no avatar at all.
 */
private fun onDialogClick(controller: NavHostController, item: DialogListItem) {
    when (item.kind) {
        DialogKind.Direct -> {
            controller.navigate(
                LorroliaDestination.DmChat(
                    peerUserId = item.navigationId,
                    title = item.title,
                    avatarUrl = item.avatarKey ?: "",
                ),
            )
        }
        DialogKind.Group -> {
            // Group dialogs split on isAdvanced: true opens the topics screen, false opens the
            // plain group chat, both with the same id, title and avatar.
            if (item.isAdvanced) {
                controller.navigate(
                    LorroliaDestination.AdvancedChatTopics(
                        groupId = item.navigationId,
                        title = item.title,
                        avatarUrl = item.avatarKey ?: "",
                    ),
                )
            } else {
                controller.navigate(
                    LorroliaDestination.GroupChat(
                        groupId = item.navigationId,
                        title = item.title,
                        avatarUrl = item.avatarKey ?: "",
                    ),
                )
            }
        }
        DialogKind.Channel -> {
            controller.navigate(
                LorroliaDestination.Channel(
                    channelId = item.navigationId,
                    title = item.title,
                ),
            )
        }
    }
}

/**
 * The Int from the people-requests callback is passed unchanged as the People destination
 * argument.
 */
private fun openPeople(controller: NavHostController, id: Int) {
    controller.navigate(LorroliaDestination.People(id))
}

private fun openDiscover(controller: NavHostController, start: String) {
    // The search text typed on the dialogs screen becomes the Discover screen's initial query.
    controller.navigate(LorroliaDestination.Discover(initialQuery = start))
}

private fun openUserProfile(controller: NavHostController, it: String) {
    controller.navigate(LorroliaDestination.UserProfile(it))
}

/**
 * Settings and Music are argument-free destinations, so these helpers only push them onto the back
 * stack.
 */
private fun openSettings(controller: NavHostController) {
    controller.navigate(LorroliaDestination.Settings)
}

private fun openMusic(controller: NavHostController) {
    controller.navigate(LorroliaDestination.Music)
}
