/*
 * Registration steps: filling the form, waiting for a code sent to a given email, then success
 * with the user.
 */
package ru.lorrolia.app.feature.registration

import ru.lorrolia.app.data.auth.AuthUser

sealed interface RegistrationStage {
    data object Form : RegistrationStage

    data class EmailOtpRequired(val email: String) : RegistrationStage

    data class Success(val user: AuthUser, val isLevel1: Boolean) : RegistrationStage
}
