/*
 * Serializable request pairing a challenge with a code; rememberComputer defaults to false.
 */
package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginVerifyRequest(
    val challenge: String,
    val code: String,
    val rememberComputer: Boolean = false,
)
