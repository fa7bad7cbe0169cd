/*
 * Drives a three-step password recovery through the repository: request a code for an email,
 * verify that code, then set a new password. Each step moves the UI state's stage from Entry to
 * CodeRequired, then NewPassword, then Success. The server's challenge, reset token and normalized
 * email are kept in private fields, not in the published state. Later steps read these fields, and
 * backToEntry clears them. Every network step is guarded by isLoading, and an unexpected response
 * type becomes an error message without changing the stage.
 */
package ru.lorrolia.app.feature.recovery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.lorrolia.app.data.auth.AuthActionResult
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.data.auth.RecoveryOutcome

/**
 * Has no state of its own beyond uiState and the three recovery fields below.
 */
class PasswordRecoveryViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {
    /**
     * The UI observes only the read-only uiState view, so every change goes through update or a
     * direct assignment here.
     */
    private val _uiState = MutableStateFlow(PasswordRecoveryUiState())
    val uiState: StateFlow<PasswordRecoveryUiState> = _uiState.asStateFlow()

    /**
     * Set by start or resendCode from a CodeSent outcome, and required again by verifyCode and
     * confirmPassword.
     */
    private var challenge: String? = null
    private var resetToken: String? = null
    private var recoveryEmail: String? = null

    /**
     * Builds the view model with a supplied repository, so the framework can create it when the
     * constructor takes arguments.
     */
    class Factory(
        private val authRepository: AuthRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Rejects any requested class that this view model cannot be assigned to, which keeps
            // the unchecked cast below from ever applying to a foreign type.
            if (!modelClass.isAssignableFrom(PasswordRecoveryViewModel::class.java)) {
                throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
            }
            return PasswordRecoveryViewModel(authRepository) as T
        }
    }

    fun togglePasswordVisible() {
        _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    fun toggleConfirmPasswordVisible() {
        _uiState.update { it.copy(confirmPasswordVisible = !it.confirmPasswordVisible) }
    }

    fun start(email: String) {
        val state = _uiState.value
        if (state.isLoading) return
        // Calling start again from CodeRequired restarts the flow with a possibly different email.
        // It is ignored once the user reaches NewPassword or Success.
        if (state.stage !is RecoveryStage.Entry && state.stage !is RecoveryStage.CodeRequired) return

        val trimmed = email.trim()
        if (!canSubmitRecoveryEmail(trimmed)) {
            _uiState.update { it.copy(errorMessage = "Укажите корректный email") }
            return
        }

        // isLoading is set inside the coroutine, so the guard above only blocks calls made after
        // this update has run.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = authRepository.forgotPasswordStart(trimmed)) {
                is AuthActionResult.Ok -> {
                    val outcome = result.value as? RecoveryOutcome.CodeSent
                    if (outcome == null) {
                        _uiState.update {
                            it.copy(isLoading = false, errorMessage = "Некорректный ответ сервера")
                        }
                        return@launch
                    }
                    // Any earlier reset token is dropped, so confirmPassword cannot pair it with
                    // the newly issued challenge.
                    challenge = outcome.challenge
                    resetToken = null
                    recoveryEmail = trimmed.lowercase()
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = null,
                            stage = RecoveryStage.CodeRequired(emailHint = outcome.emailHint),
                        )
                    }
                }

                is AuthActionResult.Err -> {
                    _uiState.update {
                        it.copy(isLoading = false, errorMessage = result.failure.userMessage)
                    }
                }
            }
        }
    }

    /**
     * Re-requests a code for the stored email. It does nothing when no email has been recorded, a
     * request is running, or the stage is not CodeRequired.
     */
    fun resendCode() {
        val email = recoveryEmail ?: return
        val state = _uiState.value
        if (state.isLoading) return
        if (state.stage !is RecoveryStage.CodeRequired) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = authRepository.forgotPasswordStart(email)) {
                is AuthActionResult.Ok -> {
                    val outcome = result.value as? RecoveryOutcome.CodeSent
                    if (outcome == null) {
                        _uiState.update {
                            it.copy(isLoading = false, errorMessage = "Некорректный ответ сервера")
                        }
                        return@launch
                    }
                    // recoveryEmail is left as is. Only the challenge is replaced, and any reset
                    // token is cleared.
                    challenge = outcome.challenge
                    resetToken = null
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = null,
                            stage = RecoveryStage.CodeRequired(emailHint = outcome.emailHint),
                        )
                    }
                }
                is AuthActionResult.Err -> {
                    _uiState.update {
                        it.copy(isLoading = false, errorMessage = result.failure.userMessage)
                    }
                }
            }
        }
    }

    fun verifyCode(code: String) {
        val state = _uiState.value
        if (state.isLoading) return
        val currentChallenge = challenge
        // A missing challenge means no code was requested in this session, so the flow is reset
        // instead of sending a request that cannot be matched.
        if (currentChallenge.isNullOrBlank()) {
            backToEntry()
            return
        }
        if (!canSubmitRecoveryCode(code)) {
            _uiState.update { it.copy(errorMessage = "Введите 6-значный код из письма") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // The validator receives the raw input, while the trimmed code is what gets sent along
            // with the current challenge.
            when (val result = authRepository.forgotPasswordVerify(currentChallenge, code.trim())) {
                is AuthActionResult.Ok -> {
                    val outcome = result.value as? RecoveryOutcome.CodeVerified
                    if (outcome == null) {
                        _uiState.update {
                            it.copy(isLoading = false, errorMessage = "Некорректный ответ сервера")
                        }
                        return@launch
                    }
                    // The token is stored privately and never published. Moving to NewPassword
                    // also hides both password fields again.
                    resetToken = outcome.resetToken
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = null,
                            stage = RecoveryStage.NewPassword,
                            passwordVisible = false,
                            confirmPasswordVisible = false,
                        )
                    }
                }

                is AuthActionResult.Err -> {
                    _uiState.update {
                        it.copy(isLoading = false, errorMessage = result.failure.userMessage)
                    }
                }
            }
        }
    }

    fun confirmPassword(newPassword: String, confirmPassword: String) {
        val state = _uiState.value
        if (state.isLoading) return
        val token = resetToken
        val currentChallenge = challenge
        // Both the challenge and the token are needed for the confirm request. If either is
        // missing, the flow returns to a fresh Entry state.
        if (token.isNullOrBlank() || currentChallenge.isNullOrBlank()) {
            backToEntry()
            return
        }
        // The error text comes from newPasswordValidationMessage for the same pair of inputs that
        // failed the check.
        if (!canSubmitNewPassword(newPassword, confirmPassword)) {
            _uiState.update {
                it.copy(
                    errorMessage = newPasswordValidationMessage(newPassword, confirmPassword),
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            when (
                val result = authRepository.forgotPasswordConfirm(
                    resetToken = token,
                    challenge = currentChallenge,
                    newPassword = newPassword,
                    passwordConfirm = confirmPassword,
                )
            ) {
                is AuthActionResult.Ok -> {
                    // After a successful reset, all recovery data is discarded so that no later
                    // call can reuse it.
                    challenge = null
                    resetToken = null
                    recoveryEmail = null
                    // The whole state is replaced rather than copied, which also clears isLoading,
                    // the error message and the visibility flags.
                    _uiState.update {
                        PasswordRecoveryUiState(stage = RecoveryStage.Success)
                    }
                }
                is AuthActionResult.Err -> {
                    _uiState.update {
                        it.copy(isLoading = false, errorMessage = result.failure.userMessage)
                    }
                }
            }
        }
    }

    /**
     * Clears all recovery fields and publishes a default state. verifyCode and confirmPassword use
     * this when their required data is missing.
     */
    fun backToEntry() {
        challenge = null
        resetToken = null
        recoveryEmail = null
        _uiState.value = PasswordRecoveryUiState()
    }

    /**
     * Leaving the code step keeps nothing, so returning to the code screen requires requesting a
     * new code.
     */
    fun backFromCode() {
        backToEntry()
    }
}
