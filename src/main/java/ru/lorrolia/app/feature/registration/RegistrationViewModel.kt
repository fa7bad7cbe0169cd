/*
 * Drives the registration screen: register submits the form, and handleOutcome turns each server
 * outcome into a stage held in uiState. An email-verification outcome keeps the address for
 * verifyEmailCode, and a ready session keeps the token and user for openLorrolia. Each path starts
 * a coroutine only when no request is loading, and every failure path writes the server's
 * userMessage into errorMessage. The Factory builds the model around a single AuthRepository.
 */
package ru.lorrolia.app.feature.registration

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.lorrolia.app.data.auth.AuthActionResult
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.data.auth.RegistrationOutcome
import ru.lorrolia.app.feature.auth.AccountLevel

/**
 * Moves from Form to Success, through EmailOtpRequired when the server asks for it. openLorrolia then
 * commits the session and emits the user.
 */
class RegistrationViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(RegistrationUiState())
    val uiState: StateFlow<RegistrationUiState> = _uiState.asStateFlow()

    /**
     * There is no replay, so a user emitted while nothing collects is not delivered later; the
     * one-slot buffer lets emit return without waiting for a slow collector.
     */
    private val _authenticated = MutableSharedFlow<AuthUser>(extraBufferCapacity = 1)
    val authenticated: SharedFlow<AuthUser> = _authenticated.asSharedFlow()

    /**
     * handleOutcome sets verifyEmail only for the email branch and the pending pair only for the
     * session branch, clearing the other, so at most one side is filled at a time.
     */
    private var verifyEmail: String? = null
    private var pendingToken: String? = null
    private var pendingUser: AuthUser? = null

    fun setAccountLevel(level: AccountLevel) {
        // The level is locked while a request runs or once the stage has left Form; any shown
        // error is cleared on change.
        if (_uiState.value.isLoading || _uiState.value.stage !is RegistrationStage.Form) return
        _uiState.update { it.copy(accountLevel = level, errorMessage = null) }
    }

    fun togglePasswordVisible() {
        _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    fun register(email: String, password: String) {
        // This guard blocks double submits and any submit outside Form; level is read here, so a
        // later setAccountLevel cannot change which call the coroutine makes.
        if (_uiState.value.isLoading || _uiState.value.stage !is RegistrationStage.Form) return
        val level = _uiState.value.accountLevel
        // If the check fails, no request is sent and only the message from
        // emptyRegistrationMessage is shown.
        if (!canSubmitRegistration(level, email, password)) {
            _uiState.update {
                it.copy(errorMessage = emptyRegistrationMessage(level, password))
            }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            val result = when (level) {
                // Level1 sends only the password; the email argument is ignored.
                AccountLevel.Level1 -> authRepository.registerLevel1(password)
                AccountLevel.Level2 -> authRepository.registerLevel2(email, password)
            }
            when (result) {
                is AuthActionResult.Ok -> handleOutcome(result.value)
                is AuthActionResult.Err -> _uiState.update {
                    it.copy(isLoading = false, errorMessage = result.failure.userMessage)
                }
            }
        }
    }

    fun verifyEmailCode(code: String) {
        // Without a stored email there is nothing to verify, so the screen resets to the form.
        if (_uiState.value.isLoading) return
        val email = verifyEmail
        if (email.isNullOrBlank()) {
            backToForm()
            return
        }
        val trimmed = code.trim()
        // Only the trimmed input is tested, so " 123456 " passes as "123456", while "12345" or
        // "12a456" is rejected without a request.
        if (!trimmed.matches(Regex("^\\d{6}$"))) {
            _uiState.update { it.copy(errorMessage = "Введите 6-значный код из письма") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = authRepository.verifyRegisterLevel2(email, trimmed)) {
                is AuthActionResult.Ok -> handleOutcome(result.value)
                is AuthActionResult.Err -> _uiState.update {
                    it.copy(isLoading = false, errorMessage = result.failure.userMessage)
                }
            }
        }
    }

    /**
     * Everything except accountLevel returns to the RegistrationUiState defaults, which drops any
     * error, loading flag and password visibility.
     */
    fun backToForm() {
        verifyEmail = null
        pendingToken = null
        pendingUser = null
        _uiState.update {
            RegistrationUiState(
                accountLevel = it.accountLevel,
                stage = RegistrationStage.Form,
            )
        }
    }

    fun openLorrolia() {
        if (_uiState.value.isLoading) return
        val token = pendingToken
        val user = pendingUser
        // Both values come only from a SessionReady outcome; without them there is no session to
        // commit.
        if (token.isNullOrBlank() || user == null) {
            backToForm()
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = authRepository.commitRegistrationSession(token, user)) {
                is AuthActionResult.Ok -> {
                    // Pending data is cleared on success, so a repeated openLorrolia finds nothing
                    // and falls back to the form instead of committing the same session twice.
                    pendingToken = null
                    pendingUser = null
                    verifyEmail = null
                    _uiState.update { it.copy(isLoading = false) }
                    _authenticated.emit(result.value)
                }
                is AuthActionResult.Err -> _uiState.update {
                    it.copy(isLoading = false, errorMessage = result.failure.userMessage)
                }
            }
        }
    }

    /**
     * Shared by register and verifyEmailCode; each branch clears isLoading and any error, and
     * hides the password.
     */
    private fun handleOutcome(outcome: RegistrationOutcome) {
        when (outcome) {
            is RegistrationOutcome.EmailVerificationRequired -> {
                verifyEmail = outcome.email
                pendingToken = null
                pendingUser = null
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        stage = RegistrationStage.EmailOtpRequired(email = outcome.email),
                        errorMessage = null,
                        passwordVisible = false,
                    )
                }
            }
            is RegistrationOutcome.SessionReady -> {
                verifyEmail = null
                pendingToken = outcome.token
                pendingUser = outcome.user
                // Either source marks Level1: choosing Level2 but getting a user whose level is
                // "1" still gives isLevel1 = true.
                val switchToLevel1 = outcome.user.level == "1" ||
                    _uiState.value.accountLevel == AccountLevel.Level1
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        stage = RegistrationStage.Success(
                            user = outcome.user,
                            isLevel1 = switchToLevel1,
                        ),
                        errorMessage = null,
                        passwordVisible = false,
                    )
                }
            }
        }
    }

    class Factory(
        private val authRepository: AuthRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts supertypes, so a request for ViewModel itself gets a
            // RegistrationViewModel; any other class throws.
            if (modelClass.isAssignableFrom(RegistrationViewModel::class.java)) {
                return RegistrationViewModel(authRepository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel: " + modelClass.name)
        }
    }
}
