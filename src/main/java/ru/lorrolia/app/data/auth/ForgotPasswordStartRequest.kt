package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordStartRequest(
    val email: String,
)
