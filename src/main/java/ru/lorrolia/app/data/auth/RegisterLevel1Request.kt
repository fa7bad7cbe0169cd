/*
 * Serializable request body holding only a required password field.
 */
package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class RegisterLevel1Request(
    val password: String,
)
