/*
 * User identity with a required internal id and a non-null premium flag.
 */
package ru.lorrolia.app.data.auth

data class AuthUser(
    val userInternalId: String,
    val level: String?,
    val isPremium: Boolean,
    val displayId: String?,
    val nickname: String?,
)
