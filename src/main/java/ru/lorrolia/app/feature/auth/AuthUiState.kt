/*
 * Immutable screen state whose defaults describe an idle, error-free credentials step at level 1.
 */
package ru.lorrolia.app.feature.auth

data class AuthUiState(
    val stage: AuthStage = AuthStage.Credentials,
    val accountLevel: AccountLevel = AccountLevel.Level1,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val passwordVisible: Boolean = false,
    val rememberMe: Boolean = false,
)
