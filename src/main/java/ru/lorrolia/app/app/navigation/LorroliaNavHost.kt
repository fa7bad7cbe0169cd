package ru.lorrolia.app.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.debug.LorroliaStartupTiming
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.feature.sparks.Sparks

@Composable
fun LorroliaNavHost(
    navController: NavHostController,
    authRepository: AuthRepository,
    startDestination: Any,
    authenticatedUser: AuthUser?,
    authErrorMessage: String?,
    onAuthenticated: (AuthUser) -> Unit,
    onLogout: () -> Unit,
    onSessionInvalid: () -> Unit = onLogout,
    modifier: Modifier = Modifier,
) {
    // Requires the app's Application class to be LorroliaApplication, otherwise this cast throws.
    val application = LocalContext.current.applicationContext as LorroliaApplication
    LaunchedEffect(authenticatedUser) {
        application.signedInUserId = authenticatedUser?.userInternalId
    }
    // Keyed on the user id rather than the whole user, so rewards are claimed once per signed-in
    // account, not again whenever other user fields change. Signing out runs the effect with a
    // null id and claims nothing.
    LaunchedEffect(authenticatedUser?.userInternalId) {
        if (authenticatedUser != null) {
            Sparks.claimRewards(application.rest)
        }
    }
    // Once signed in, jump to the dialogs screen and clear the back stack
    LaunchedEffect(authenticatedUser, startDestination) {
        if (authenticatedUser != null) {
            LorroliaStartupTiming.log("time_to_authenticated_destination_ms")
            // When Dialogs is already the start destination, no navigation is needed.
            if (startDestination != LorroliaDestination.Dialogs) {
                navController.navigate(LorroliaDestination.Dialogs) {
                    // Clearing inclusively empties the whole back stack, so Back from Dialogs
                    // cannot return to the sign-in screens.
                    popUpTo(0) {
                        inclusive = true
                    }
                    launchSingleTop = true
                }
            }
        }
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
    ) {
        buildLorroliaNavGraph(
            controller = navController,
            repository = authRepository,
            onAuthenticated = onAuthenticated,
            authErrorMessage = authErrorMessage,
            application = application,
            user = authenticatedUser,
            onSessionInvalid = onSessionInvalid,
            onLogout = onLogout,
            builder = this,
        )
    }
}
