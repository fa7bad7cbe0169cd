package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class RegisterLevel2Request(
    val email: String,
    val password: String,
)
