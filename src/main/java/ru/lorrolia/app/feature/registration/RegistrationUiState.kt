package ru.lorrolia.app.feature.registration

import ru.lorrolia.app.feature.auth.AccountLevel

/**
 * A new form starts at Level1, and a null errorMessage means no error is shown.
 */
data class RegistrationUiState(
    val stage: RegistrationStage = RegistrationStage.Form,
    val accountLevel: AccountLevel = AccountLevel.Level1,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val passwordVisible: Boolean = false,
)
