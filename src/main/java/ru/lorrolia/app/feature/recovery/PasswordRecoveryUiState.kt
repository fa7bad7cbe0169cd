/*
 * Holds the recovery screen's current stage, loading flag, error text and visibility of both
 * password fields.
 */
package ru.lorrolia.app.feature.recovery

data class PasswordRecoveryUiState(
    val stage: RecoveryStage = RecoveryStage.Entry,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val passwordVisible: Boolean = false,
    val confirmPasswordVisible: Boolean = false,
)
