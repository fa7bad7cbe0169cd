/*
 * Decodes a JSON error body. Every field is nullable with a null default, so missing keys still
 * decode.
 */
package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthErrorBody(
    val error: String? = null,
    val message: String? = null,
    val cooldownSec: Int? = null,
    val code: String? = null,
    val ok: Boolean? = null,
)
