package ru.lorrolia.app.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.feature.recovery.PasswordRecoveryScreen
import ru.lorrolia.app.feature.registration.RegistrationScreen

// Navigation helpers that move between the welcome, login, registration and password
// recovery destinations, and the composable destinations that use them.

internal fun NavHostController.navigateToWelcomeOrPop() {
    // popBackStack returns false when nothing could be popped; only then is Welcome pushed, so the
    // host is never left empty.
    if (!popBackStack()) {
        navigate(LorroliaDestination.Welcome) { launchSingleTop = true }
    }
}

internal fun NavHostController.navigateToRegister() {
    // launchSingleTop stops repeated taps from stacking a second copy of this destination.
    navigate(LorroliaDestination.Register) { launchSingleTop = true }
}

internal fun NavHostController.navigateToForgotPassword() {
    navigate(LorroliaDestination.ForgotPassword) { launchSingleTop = true }
}

internal fun NavHostController.navigateToLoginOrPop() {
    if (!popBackStack()) {
        navigate(LorroliaDestination.Login) { launchSingleTop = true }
    }
}

internal fun NavHostController.navigateToLoginReplacingWelcome() {
    navigate(LorroliaDestination.Login) {
        // Pops every entry above Welcome, such as Register, but keeps Welcome, so Back from Login
        // returns there.
        popUpTo(LorroliaDestination.Welcome) { inclusive = false }
        launchSingleTop = true
    }
}

@Composable
private fun AnimatedContentScope.PasswordRecoveryDestination(
    repository: AuthRepository,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    PasswordRecoveryScreen(
        repository = repository,
        onRecoveryComplete = { navController.navigateToLoginOrPop() },
    )
}

@Composable
private fun AnimatedContentScope.RegistrationDestination(
    repository: AuthRepository,
    navController: NavHostController,
    onNavigateToProfileCreation: (String) -> Unit,
    backStackEntry: NavBackStackEntry,
) {
    RegistrationScreen(
        repository = repository,
        onBackToWelcome = { navController.navigateToWelcomeOrPop() },
        onSwitchToLogin = { navController.navigateToLoginReplacingWelcome() },
        onNavigateToProfileCreation = onNavigateToProfileCreation,
    )
}
