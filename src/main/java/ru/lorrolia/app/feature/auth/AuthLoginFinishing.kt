package ru.lorrolia.app.feature.auth

import androidx.compose.foundation.text.input.TextFieldState
import ru.lorrolia.app.data.auth.AuthUser

// Clears the entered secrets before handing the user on.
internal fun finishAuthentication(
    user: AuthUser,
    passwordState: TextFieldState,
    otpState: TextFieldState,
    onAuthenticated: (AuthUser) -> Unit,
) {
    // Both fields are emptied before the callback, so the next screen never sees the entered
    // values.
    passwordState.edit { replace(0, length, "") }
    otpState.edit { replace(0, length, "") }
    onAuthenticated(user)
}
