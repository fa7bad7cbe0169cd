/*
 * Validates recovery inputs: the email must be non-blank, the code must be exactly six digits
 * after trimming, and the new password must meet the registration length rule and match its
 * confirmation.
 */
@file:JvmName("PasswordRecoveryUiStateKt")

package ru.lorrolia.app.feature.recovery

import ru.lorrolia.app.feature.registration.isValidRegistrationPassword

fun canSubmitRecoveryEmail(email: String): Boolean = email.trim().isNotEmpty()

fun canSubmitRecoveryCode(code: String): Boolean {
    val trimmed = code.trim()
    // The whole trimmed string must be six digits, e.g. " 123456 " passes while "12345" and
    // "12a456" fail.
    return trimmed.matches(Regex("^\\d{6}$"))
}

fun canSubmitNewPassword(password: String, confirm: String): Boolean =
    isValidRegistrationPassword(password) && password == confirm

/**
 * Checks run in order, so only the first failing rule's message is returned.
 */
fun newPasswordValidationMessage(password: String, confirm: String): String =
    when {
        password.isEmpty() -> "Введите новый пароль"
        !isValidRegistrationPassword(password) -> "Пароль слишком короткий"
        confirm.isEmpty() -> "Повторите пароль"
        password != confirm -> "Пароли не совпадают"
        else -> "Пароль слишком короткий"
    }
