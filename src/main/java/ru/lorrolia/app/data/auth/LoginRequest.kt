/*
 * Serializable login body; rememberComputer defaults to false when the caller omits it.
 */
package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val userInternalId: String,
    val password: String,
    val rememberComputer: Boolean = false,
)
