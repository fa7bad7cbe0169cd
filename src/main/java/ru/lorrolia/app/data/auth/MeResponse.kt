/*
 * Deserialized reply whose user field has no default, so decoding fails without it.
 */
package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: AuthUserDto,
)
