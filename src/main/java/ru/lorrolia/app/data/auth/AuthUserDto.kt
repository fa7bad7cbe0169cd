/*
 * Serializable user record: only userInternalId must be present, and every other field falls back
 * to null when missing.
 */
package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthUserDto(
    val userInternalId: String,
    val level: String? = null,
    val isPremium: Boolean? = null,
    val displayId: String? = null,
    val nickname: String? = null,
    val email: String? = null,
)
