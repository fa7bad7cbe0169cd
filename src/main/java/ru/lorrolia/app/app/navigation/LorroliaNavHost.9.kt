/*
 * Provides three navigation destination builders, each reading its route arguments from the
 * back-stack entry and sending a signed-out viewer to onSignedOut instead of showing a screen.
 * Signed-in viewers get a screen wired to the application's shared services, with back and forward
 * actions routed through the NavHostController. The profile screen can open a DM chat or the
 * sparks shop, and the history transfer screen is driven by a ViewModel whose state is collected
 * here.
 */
package ru.lorrolia.app.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.feature.e2ee.HistoryTransferScreen
import ru.lorrolia.app.feature.e2ee.HistoryTransferUiState
import ru.lorrolia.app.feature.e2ee.HistoryTransferViewModel
import ru.lorrolia.app.feature.people.UserProfileScreen
import ru.lorrolia.app.feature.sparks.SparksShopScreen

/**
 * Renders the profile for the route's userId, with the signed-in user's internal id passed as the
 * viewer; a null photoUrl becomes an empty string in the DM chat route.
 */
@Composable
private fun AnimatedContentScope.userProfileDestination(
    user: AuthUser?,
    onSignedOut: () -> Unit,
    application: LorroliaApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val args = entry.toRoute<LorroliaDestination.UserProfile>()
    // LaunchedEffect keyed on Unit runs onSignedOut once while this composition stays, not on
    // every recomposition, and the early return leaves the destination empty.
    if (user == null) {
        LaunchedEffect(Unit) { onSignedOut() }
        return
    }
    UserProfileScreen(
        rest = application.rest,
        imageLoader = application.imageLoader,
        userId = args.userId,
        viewerInternalId = user.userInternalId,
        onBack = { popBackStackOnce(controller) },
        onOpenDmChat = { profileId, profileName, photoUrl ->
            controller.navigate(
                LorroliaDestination.DmChat(
                    recipientId = profileId,
                    recipientName = profileName,
                    recipientPhotoUrl = photoUrl.orEmpty(),
                ),
            )
        },
        onOpenSparksShop = { profileId, profileName ->
            controller.navigate(
                LorroliaDestination.SparksShop(
                    toUserId = profileId,
                    toName = profileName,
                ),
            )
        },
        onOpenSparksShopDefault = {
            controller.navigate(LorroliaDestination.SparksShop())
        },
    )
}

/**
 * Opens the shop either for a named recipient or, through the default SparksShop route, with no
 * recipient.
 */
@Composable
private fun AnimatedContentScope.sparksShopDestination(
    user: AuthUser?,
    onSignedOut: () -> Unit,
    application: LorroliaApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val args = entry.toRoute<LorroliaDestination.SparksShop>()
    if (user == null) {
        LaunchedEffect(Unit) { onSignedOut() }
        return
    }
    SparksShopScreen(
        rest = application.rest,
        userId = user.userInternalId,
        nickname = user.nickname?.takeIf { it.isNotBlank() }
            ?: user.displayId
            ?: "Ваш ник",
        toUserId = args.toUserId.takeIf { it.isNotBlank() },
        toName = args.toName.takeIf { it.isNotBlank() },
        onBack = { popBackStackOnce(controller) },
    )
}

/**
 * Same signed-out handling as the other destinations, but without reading route arguments.
 */
@Composable
private fun AnimatedContentScope.historyTransferDestination(
    user: AuthUser?,
    onSignedOut: () -> Unit,
    application: LorroliaApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    if (user == null) {
        LaunchedEffect(Unit) { onSignedOut() }
        return
    }
    // viewModel returns any existing instance for the current owner, so the factory's userId and
    // repository are only used when no instance exists yet.
    val historyTransferViewModel: HistoryTransferViewModel = viewModel(
        factory = HistoryTransferViewModel.Factory(
            userId = user.userInternalId,
            repository = application.historyTransferRepository,
        ),
    )
    // Collects only while the lifecycle is at least STARTED, recomposing the screen on each new
    // state.
    val historyState: HistoryTransferUiState by historyTransferViewModel.state.collectAsStateWithLifecycle()
    HistoryTransferScreen(
        state = historyState,
        onBack = { popBackStackOnce(controller) },
        onReceive = historyTransferViewModel::createSession,
        onRetry = historyTransferViewModel::createSession,
        onClose = { popBackStackOnce(controller) },
        onCreateNewQr = {
            historyTransferViewModel.resetToIdle()
            historyTransferViewModel.createSession()
        },
        onExport = historyTransferViewModel::startTransfer,
        onTransferInto = historyTransferViewModel::requestTransferIntoConfirmation,
    )
}
