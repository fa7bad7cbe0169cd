/*
 * Maps the DTO to AuthUser, treating level "premium" as premium even when the flag is null.
 */
package ru.lorrolia.app.data.auth

fun AuthUserDto.toDomain(): AuthUser = AuthUser(
    userInternalId = userInternalId,
    level = level,
    isPremium = isPremium == true || level == "premium",
    displayId = displayId,
    nickname = nickname,
)
