/*
 * Holds registration screen state along with the rules that gate submission, choose the validation
 * message and mask an email for display.
 */
package ru.lorrolia.app.feature.registration

import ru.lorrolia.app.feature.auth.AccountLevel

data class RegistrationUiState(
    val stage: RegistrationStage = RegistrationStage.Form,
    val accountLevel: AccountLevel = AccountLevel.Level1,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val passwordVisible: Boolean = false,
)

/**
 * Counts UTF-16 chars inclusively, e.g. 7 fails while 8 and 128 pass.
 */
fun isValidRegistrationPassword(password: String): Boolean =
    password.length in 8..128

/**
 * Level1 needs only a valid password; Level2 also needs a non-blank email.
 */
fun canSubmitRegistration(level: AccountLevel, email: String, password: String): Boolean {
    if (!isValidRegistrationPassword(password)) return false
    return when (level) {
        AccountLevel.Level1 -> true
        AccountLevel.Level2 -> email.trim().isNotEmpty()
    }
}

/**
 * Returns the first failing rule's text; if all rules pass, it falls back to the password prompt.
 */
fun emptyRegistrationMessage(level: AccountLevel, password: String): String {
    return when {
        password.isEmpty() -> "Введите пароль"
        !isValidRegistrationPassword(password) ->
            "Пароль должен быть от 8 до 128 символов"
        level == AccountLevel.Level2 -> "Введите email"
        else -> "Введите пароль"
    }
}

fun maskEmailForHint(email: String): String {
    val trimmed = email.trim()
    val at = trimmed.indexOf('@')
    // With no '@', an '@' in first position or nothing after the first '@', the trimmed input
    // comes back unmasked.
    if (at <= 0 || at == trimmed.lastIndex) return trimmed
    val local = trimmed.substring(0, at)
    val domain = trimmed.substring(at + 1)
    val maskedLocal = "${local.first()}***"
    return "$maskedLocal@$domain"
}
