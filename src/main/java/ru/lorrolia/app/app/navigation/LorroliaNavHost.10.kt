package ru.lorrolia.app.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.feature.advanced.AdvancedTopicsUiState
import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceSessionUi
import ru.lorrolia.app.feature.chat.ChatPlaceholderScreen
import ru.lorrolia.app.feature.dialogs.DialogsUiState
import ru.lorrolia.app.feature.dm.DmChatUiState
import ru.lorrolia.app.feature.e2ee.HistoryTransferUiState
import ru.lorrolia.app.feature.groupchat.GroupChatUiState

@Composable
private fun ChatPlaceholderContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Rebuilds the typed route from this back stack entry's arguments, so kind and navigationId
    // match what was navigated to.
    val destination = entry.toRoute<LorroliaDestination.ChatPlaceholder>()
    // Keyed on controller, so the same lambda instance survives recomposition and is rebuilt only
    // if the controller changes.
    val onBack = remember(controller) { { controller.popBackStackOnce() } }
    ChatPlaceholderScreen(
        kind = destination.kind,
        navigationId = destination.navigationId,
        onBackClick = onBack,
    )
}

// Accessors for the UI state collected in the navigation graph.
private fun State<DialogsUiState>.dialogsUiState() = value

/**
 * Reading value during composition subscribes the caller, which then recomposes whenever the state
 * changes.
 */
private fun State<DmChatUiState>.dmChatUiState() = value

private fun State<AdvancedTopicsUiState>.advancedTopicsUiState() = value

private fun State<AdvancedVoiceSessionUi>.advancedVoiceSessionUi() = value

private fun State<GroupChatUiState>.groupChatUiState() = value

private fun State<HistoryTransferUiState>.historyTransferUiState() = value
