/*
 * A suspend callback object that clears the password and code text fields, then forwards the
 * authenticated user to the supplied handler.
 */
package ru.lorrolia.app.feature.registration

import androidx.compose.foundation.text.input.TextFieldState
import ru.lorrolia.app.data.auth.AuthUser

// Empties the password and code fields, then hands the user on.
internal class ClearRegistrationFieldsAndAuthenticate(
    private val passwordState: TextFieldState,
    private val otpState: TextFieldState,
    private val onAuthenticated: (AuthUser) -> Unit,
) : suspend (AuthUser) -> Unit {
    override suspend fun invoke(user: AuthUser) {
        // replace(0, length, "") empties the whole buffer in one edit, and both fields are emptied
        // before onAuthenticated runs.
        passwordState.edit { replace(0, length, "") }
        otpState.edit { replace(0, length, "") }
        onAuthenticated(user)
    }
}
