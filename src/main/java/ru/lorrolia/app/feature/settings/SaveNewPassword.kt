/*
 * Runs a password change in one or two steps. With no pending challenge and an email containing
 * "@", the start endpoint is called; a returned challenge is stored so the next call goes to the
 * confirm endpoint with the entered code. Without such an email the single-step endpoint is used.
 * After the request the busy flag is cleared, success closes the dialog with a toast, and failure
 * puts the error into message.
 */
package ru.lorrolia.app.feature.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str

// Смена пароля: при почте с «@» сначала запрашивается код, затем он подтверждается.
internal suspend fun saveNewPassword(
    current: JSONObject?,
    rest: LorroliaRest,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    challenge: MutableState<String?>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    passwordOpen: MutableState<Boolean>,
    context: Context,
    message: MutableState<String?>,
) {
    val body = JSONObject().put("currentPassword", currentPassword.value).put("newPassword", newPassword.value)
    val challengeValue = challenge.value
    val emailHasAt = current?.str("email")?.contains("@") == true
    // The pending challenge is checked first, so once one is stored the email test no longer
    // decides the endpoint.
    val result = when {
        // body.put changes and returns the same object, so the confirm request also carries both
        // passwords.
        challengeValue != null -> rest.post("me/password-change/confirm", body.put("challenge", challengeValue).put("code", code.value.trim()))
        emailHasAt -> rest.post("me/password-change/start", body)
        else -> rest.post("me/password", body)
    }
    busy.value = false
    val nextChallenge = result.json?.str("challenge")
    // A challenge is stored only after the first step; one echoed back by the confirm call falls
    // through to the success branch instead.
    if (result.ok && nextChallenge != null && challengeValue == null) challenge.value = nextChallenge
    else if (result.ok) {
        passwordOpen.value = false
        context.showToast("Пароль изменён")
    } else message.value = result.errorMessage
}
