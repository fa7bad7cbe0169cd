/*
 * Groups four required strings into one kotlinx-serializable value with data-class equality and
 * copying.
 */
package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordConfirmRequest(
    val resetToken: String,
    val challenge: String,
    val newPassword: String,
    val passwordConfirm: String,
)
