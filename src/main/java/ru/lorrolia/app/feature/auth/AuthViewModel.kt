/*
 * Runs a login screen: screen state lives in a StateFlow, and the repository calls run in
 * viewModelScope. login and verifyOtp are both ignored while isLoading is set, and both pass a
 * successful repository result to handleOutcome. On OtpRequired, handleOutcome stores the
 * challenge and switches to the OTP stage; on Authenticated, it resets the state and emits the
 * user on authenticated. verifyOtp only sends a request after a login has produced a challenge;
 * otherwise it returns to the credentials stage.
 */
package ru.lorrolia.app.feature.auth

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
import ru.lorrolia.app.data.auth.AuthOutcome
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.data.auth.AuthUser

/** ViewModel экрана входа: вход по реквизитам и переход к step-up OTP. */
class AuthViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * There is no replay, so a user emitted while nothing collects is dropped; the one-slot buffer
     * lets emit return without waiting for a slow collector.
     */
    private val _authenticated = MutableSharedFlow<AuthUser>(extraBufferCapacity = 1)
    val authenticated: SharedFlow<AuthUser> = _authenticated.asSharedFlow()

    /**
     * Kept apart from uiState. handleOutcome sets it on OtpRequired and clears it on
     * Authenticated, backToCredentials also clears it, and verifyOtp sends it with the code.
     */
    private var otpChallenge: String? = null

    /** Переключить уровень счёта и сбросить ошибку. */
    fun setAccountLevel(level: AccountLevel) {
        // Ignored while a request runs, so the level and remember flag that login read cannot
        // change under it.
        if (_uiState.value.isLoading) return
        _uiState.update {
            it.copy(
                accountLevel = level,
                errorMessage = null,
            )
        }
    }

    fun setRememberMe(checked: Boolean) {
        if (_uiState.value.isLoading) return
        _uiState.update { it.copy(rememberMe = checked) }
    }

    /**
     * Has no loading guard, so visibility can be toggled during a request.
     */
    fun togglePasswordVisible() {
        _uiState.update { it.copy(passwordVisible = !it.passwordVisible) }
    }

    /** Вход парой полей; ответ может потребовать step-up OTP (`AuthOutcome.OtpRequired`). */
    fun login(identifier: String, password: String) {
        if (_uiState.value.isLoading) return
        // Level and remember flag are read now, before the coroutine starts, and those values are
        // what the repository receives.
        val level = _uiState.value.accountLevel
        val remember = _uiState.value.rememberMe
        val id = identifier.trim()
        // A rejected pair sends no request; only a level-specific error message is shown.
        if (!canSubmitLogin(level, id, password)) {
            _uiState.update { it.copy(errorMessage = emptyLoginMessage(level)) }
            return
        }
        viewModelScope.launch {
            // viewModelScope uses Dispatchers.Main.immediate, so when called on the main thread
            // this update runs before launch returns.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = authRepository.login(id, password, remember)) {
                is AuthActionResult.Ok -> handleOutcome(result.value)
                is AuthActionResult.Err -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.failure.userMessage,
                        )
                    }
                }
            }
        }
    }

    /** Подтверждение step-up OTP. */
    fun verifyOtp(code: String) {
        if (_uiState.value.isLoading) return
        val challenge = otpChallenge
        // Without a stored challenge there is nothing to verify, so the screen falls back to
        // credentials.
        if (challenge.isNullOrBlank()) {
            backToCredentials()
            return
        }
        val remember = _uiState.value.rememberMe
        val value = code.trim()
        // Input such as "  " trims to "" and gets a local error with no request.
        if (value.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Введите код подтверждения") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = authRepository.verifyOtp(challenge, value, remember)) {
                is AuthActionResult.Ok -> handleOutcome(result.value)
                is AuthActionResult.Err -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = result.failure.userMessage,
                        )
                    }
                }
            }
        }
    }

    /**
     * Clearing the challenge stops a later verifyOtp from reusing it.
     */
    fun backToCredentials() {
        otpChallenge = null
        _uiState.update {
            it.copy(
                stage = AuthStage.Credentials,
                isLoading = false,
                errorMessage = null,
            )
        }
    }

    /**
     * Null or blank messages are ignored; isLoading is left as it is.
     */
    fun consumeExternalError(message: String?) {
        if (message.isNullOrBlank()) return
        _uiState.update { it.copy(errorMessage = message) }
    }

    private suspend fun handleOutcome(outcome: AuthOutcome) {
        when (outcome) {
            is AuthOutcome.OtpRequired -> {
                otpChallenge = outcome.challenge
                // Builds a fresh state, keeping only level and remember flag, so password
                // visibility and errors are reset on entering the OTP stage.
                _uiState.value =
                    AuthUiState(
                        stage = AuthStage.OtpRequired(emailHint = outcome.emailHint),
                        accountLevel = _uiState.value.accountLevel,
                        isLoading = false,
                        errorMessage = null,
                        passwordVisible = false,
                        rememberMe = _uiState.value.rememberMe,
                    )
            }
            is AuthOutcome.Authenticated -> {
                otpChallenge = null
                // Every field except level and remember flag returns to its AuthUiState default,
                // and the state is reset before the user is emitted.
                _uiState.value =
                    AuthUiState(
                        accountLevel = _uiState.value.accountLevel,
                        rememberMe = _uiState.value.rememberMe,
                    )
                _authenticated.emit(outcome.user)
            }
        }
    }

    class Factory(
        private val authRepository: AuthRepository,
    ) : ViewModelProvider.Factory {
        /**
         * The cast holds because isAssignableFrom was checked first.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(AuthViewModel::class.java)) {
                return AuthViewModel(authRepository) as T
            }
            // Any class that AuthViewModel cannot be assigned to is rejected.
            throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
    }
}
