/*
 * Maps each account level to its API value, its placeholder and label string resources, and its
 * empty-input message, and decides whether a login form may be submitted.
 */
package ru.lorrolia.app.feature.auth

import ru.lorrolia.app.R

enum class AccountLevel(val apiValue: String) {
    Level1("1"),
    Level2("2"),
}

fun AccountLevel.identifierPlaceholderRes(): Int =
    when (this) {
        AccountLevel.Level1 -> R.string.auth_id_placeholder_l1
        AccountLevel.Level2 -> R.string.auth_id_placeholder_l2
    }

fun AccountLevel.displayNameRes(): Int =
    when (this) {
        AccountLevel.Level1 -> R.string.auth_level_1
        AccountLevel.Level2 -> R.string.auth_level_2
    }

fun canSubmitLogin(
    level: AccountLevel,
    identifier: String,
    password: String,
): Boolean {
    // A password of only spaces still passes, because only the identifier is trimmed; an
    // identifier of only spaces fails.
    if (password.isEmpty()) return false
    val id = identifier.trim()
    if (id.isEmpty()) return false
    return when (level) {
        AccountLevel.Level1 -> id.isNotEmpty()
        AccountLevel.Level2 -> id.isNotEmpty()
    }
}

fun emptyLoginMessage(level: AccountLevel): String =
    when (level) {
        AccountLevel.Level1 -> "Введите ID и пароль"
        AccountLevel.Level2 -> "Введите email или ID и пароль"
    }
