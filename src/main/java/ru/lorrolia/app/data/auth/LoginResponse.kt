/*
 * Serializable login reply whose fields all default to null, so missing keys decode as null.
 */
package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String? = null,
    val user: AuthUserDto? = null,
    val next: String? = null,
    val challenge: String? = null,
    val emailHint: String? = null,
)
