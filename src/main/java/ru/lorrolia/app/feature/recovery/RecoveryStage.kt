/*
 * Lists the recovery steps; only the code step carries data, an optional email hint.
 */
package ru.lorrolia.app.feature.recovery

sealed interface RecoveryStage {
    data object Entry : RecoveryStage
    data class CodeRequired(val emailHint: String?) : RecoveryStage
    data object NewPassword : RecoveryStage
    data object Success : RecoveryStage
}
