/*
 * Builds the bodies of four navigation destinations. Each takes the application object, the nav
 * controller and the back stack entry, and decodes typed route arguments from the entry where the
 * screen needs them. Each passes shared dependencies from the application into its screen and
 * turns the screen's callbacks into navigation calls. Only group info and music need a signed-in
 * user.
 */
package ru.lorrolia.app.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.feature.groupmanage.GroupInfoScreen
import ru.lorrolia.app.feature.music.MusicScreen
import ru.lorrolia.app.feature.people.PeopleScreen
import ru.lorrolia.app.feature.settings.SettingsScreen

/**
 * Reads the chat id and title from the GroupInfo route; the title is only a fallback for the
 * screen. Leaving the group pops back to Dialogs but keeps it, so the user lands on the dialogs
 * list.
 */
@Composable
private fun groupInfoEntry(
    user: AuthUser?,
    application: LorroliaApplication,
    controller: NavHostController,
    onUnauthorized: () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val destination: LorroliaDestination.GroupInfo = entry.toRoute()
    // Without a signed-in user, report it once and show nothing.
    val localUser = user ?: run {
        // Keying on Unit makes the callback run once while this entry is composed, not again on
        // every recomposition.
        LaunchedEffect(Unit) { onUnauthorized() }
        // Returning here leaves GroupInfoScreen out of the composition.
        return
    }
    GroupInfoScreen(
        rest = application.rest,
        imageLoader = application.imageLoader,
        plaintextUploads = application.plaintextUploads,
        chatId = destination.chatId,
        fallbackTitle = destination.title,
        selfUserId = localUser.userInternalId,
        onClose = { popBackStackOnce(controller) },
        onLeftGroup = { controller.popBackStack(LorroliaDestination.Dialogs, inclusive = false) },
        onOpenChatFiles = {
            controller.navigate(LorroliaDestination.ChatMedia(destination.chatId, destination.title))
        },
        onOpenUserProfile = { userId: String -> controller.navigate(LorroliaDestination.UserProfile(userId)) },
    )
}

@Composable
private fun musicEntry(
    user: AuthUser?,
    application: LorroliaApplication,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Without a user this renders nothing, and unlike group info it does not report the missing
    // sign-in.
    val localUser = user ?: return
    // The music library is taken per user, keyed by the user's internal id.
    MusicScreen(
        library = application.musicLibrary(localUser.userInternalId),
        lorroliaOkHttpClient = application.authenticatedOkHttp,
        imageLoader = application.imageLoader,
        onClose = { popBackStackOnce(controller) },
    )
}

@Composable
private fun settingsEntry(
    application: LorroliaApplication,
    controller: NavHostController,
    user: AuthUser?,
    onResetOnboardingPreview: () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Privacy opens the signed-in user's own profile; with no user the tap does nothing. Logging
    // out and resetting the onboarding preview call the same callback.
    SettingsScreen(
        rest = application.rest,
        plaintextUploads = application.plaintextUploads,
        imageLoader = application.imageLoader,
        onClose = { popBackStackOnce(controller) },
        onOpenPrivacy = {
            user?.let { signedIn ->
                controller.navigate(LorroliaDestination.UserProfile(signedIn.userInternalId))
            }
        },
        onOpenHistoryTransfer = { controller.navigate(LorroliaDestination.HistoryTransfer) },
        onOpenSparksShop = { controller.navigate(LorroliaDestination.SparksShop()) },
        onResetOnboardingPreview = onResetOnboardingPreview,
        onLoggedOut = onResetOnboardingPreview,
    )
}

@Composable
private fun peopleEntry(
    application: LorroliaApplication,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The People route's tab value sets which tab the screen opens on.
    val destination: LorroliaDestination.People = entry.toRoute()
    PeopleScreen(
        initialTabIndex = destination.tab,
        rest = application.rest,
        imageLoader = application.imageLoader,
        onBack = { popBackStackOnce(controller) },
        onOpenUserProfile = { userId: String -> controller.navigate(LorroliaDestination.UserProfile(userId)) },
    )
}
