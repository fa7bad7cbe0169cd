/*
 * Drives the session lifecycle: on creation it asks AuthRepository to bootstrap a session and maps
 * the outcome onto a SessionUiState published through state. Sign-in, moving to the auth screen
 * and logout each replace that state directly. Caller-supplied side effects run after
 * authentication and during logout, with their exceptions swallowed. continueToAuth stores a
 * one-shot auth message that consumePendingAuthMessage hands out once. Factory builds instances
 * with the repository and callbacks.
 */
package ru.lorrolia.app.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.lorrolia.app.core.debug.LorroliaStartupTiming
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.data.auth.BootstrapOutcome
import ru.lorrolia.app.feature.music.LorroliaMusicPlayer

internal class SessionViewModel(
    private val authRepository: AuthRepository,
    private val onAuthenticatedSideEffect: (AuthUser) -> Unit = {},
    private val onLogoutSideEffect: () -> Unit = {}
) : ViewModel() {
    // Counts only bootstrap attempts that actually launch; calls skipped below do not raise it, so
    // after the init call's coroutine starts it reads 1.
    var bootstrapAttemptCount: Int = 0
        private set
    private var bootstrapJob: Job? = null
    private var pendingAuthMessage: String? = null

    private val _state = MutableStateFlow<SessionUiState>(SessionUiState.Bootstrapping)
    val state: StateFlow<SessionUiState> = _state.asStateFlow()

    init {
        bootstrap()
    }

    fun bootstrap() {
        // A call made while an earlier attempt is still running returns without touching state, so
        // overlapping attempts cannot publish two outcomes.
        if (bootstrapJob?.isActive == true) {
            LorroliaStartupTiming.log("bootstrap_skipped_duplicate")
            return
        }

        bootstrapJob = viewModelScope.launch {
            _state.value = SessionUiState.Bootstrapping
            bootstrapAttemptCount += 1
            LorroliaStartupTiming.log("session_bootstrap_begin")
            when (val outcome = authRepository.bootstrapSession()) {
                is BootstrapOutcome.Authenticated -> {
                    LorroliaStartupTiming.log("session_bootstrap_authenticated")
                    _state.value = SessionUiState.Authenticated(outcome.user)
                    LorroliaStartupTiming.log("authenticated_state_published")
                    // Side-effect failures are swallowed, so they cannot undo the Authenticated
                    // state published just above.
                    runCatching {
                        onAuthenticatedSideEffect(outcome.user)
                    }
                }

                BootstrapOutcome.Unauthenticated -> {
                    LorroliaStartupTiming.log("session_bootstrap_unauthenticated")
                    _state.value = SessionUiState.Unauthenticated
                }

                is BootstrapOutcome.Restricted -> {
                    // A restricted outcome reuses its message as authMessage too, unlike
                    // NetworkUnavailable below, which leaves authMessage unset.
                    _state.value = SessionUiState.BootstrapError(
                        message = outcome.message,
                        authMessage = outcome.message
                    )
                }

                is BootstrapOutcome.NetworkUnavailable -> {
                    LorroliaStartupTiming.log("session_bootstrap_network_error")
                    _state.value = SessionUiState.BootstrapError(
                        message = outcome.message
                    )
                }
            }
        }
    }

    fun onAuthenticated(user: AuthUser) {
        _state.value = SessionUiState.Authenticated(user)
        runCatching {
            onAuthenticatedSideEffect(user)
        }
    }

    fun continueToAuth(authMessage: String? = null) {
        pendingAuthMessage = authMessage
        _state.value = SessionUiState.Unauthenticated
    }

    fun consumePendingAuthMessage(): String? {
        // Returns the stored message and clears it, so a second call yields null until
        // continueToAuth stores another.
        return pendingAuthMessage.also { pendingAuthMessage = null }
    }

    fun logout() {
        viewModelScope.launch {
            LorroliaMusicPlayer.stop()
            runCatching {
                onLogoutSideEffect()
            }
            authRepository.logout()
            // Published only after the repository logout returns, so the previous state stays
            // visible while music stops, the side effect runs and the repository logs out.
            _state.value = SessionUiState.Unauthenticated
        }
    }

    class Factory(
        private val authRepository: AuthRepository,
        private val onAuthenticatedSideEffect: (AuthUser) -> Unit = {},
        private val onLogoutSideEffect: () -> Unit = {}
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom accepts SessionViewModel or any of its supertypes, such as
            // ViewModel itself; any other class reaches the throw below.
            if (modelClass.isAssignableFrom(SessionViewModel::class.java)) {
                return SessionViewModel(
                    authRepository = authRepository,
                    onAuthenticatedSideEffect = onAuthenticatedSideEffect,
                    onLogoutSideEffect = onLogoutSideEffect
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
    }
}
