package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class RegisterLevel2VerifyRequest(
    val email: String,
    val code: String,
)
